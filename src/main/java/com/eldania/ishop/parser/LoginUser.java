/*
 * Carries the signed-in user's identity and session code, built from five values, from JSON
 * through parseJson, or from a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, and getJsonText writes the five string fields under the same keys parseJson reads
 * back.
 */
package com.eldania.ishop.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 已登录用户信息
 */

public class LoginUser extends ParseObject implements Parcelable {
    public String userid;
    public String sessioncode;
    public String usernick;
    public String photo;
    public String tel;
    public int vipexp;
    public int vipendtime;

    /**
     * @see #parseJson(JSONObject)
     */
    public LoginUser() {}

    public LoginUser(final String userid,
                     final String sessioncode,
                     final String usernick,
                     final String photo,
                     final String tel) {
        this.userid = userid;
        this.sessioncode = sessioncode;
        this.usernick = usernick;
        this.photo = photo;
        this.tel = tel;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, five strings and then two ints,
     * so adding a field means changing both methods together.
     */
    protected LoginUser(Parcel in) {
        userid = in.readString();
        sessioncode = in.readString();
        usernick = in.readString();
        photo = in.readString();
        tel = in.readString();
        vipexp = in.readInt();
        vipendtime = in.readInt();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild LoginUser objects, and arrays of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<LoginUser> CREATOR = new Parcelable.Creator<LoginUser>() {
        @Override
        public LoginUser createFromParcel(Parcel in) {
            return new LoginUser(in);
        }

        @Override
        public LoginUser[] newArray(int size) {
            return new LoginUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userid);
        dest.writeString(sessioncode);
        dest.writeString(usernick);
        dest.writeString(photo);
        dest.writeString(tel);
        dest.writeInt(vipexp);
        dest.writeInt(vipendtime);
    }

    /**
     * 将内容转换成json格式的String，解析参照{@link #parseJson(JSONObject)}
     */
    public String getJsonText() {
        // Stays null if any put throws, since the catch below drops the exception; vipexp and
        // vipendtime are not written, so parsing this text back leaves both at 0.
        String jsonText = null;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("userid", userid);
            jsonObj.put("sessioncode", sessioncode);
            jsonObj.put("usernick", usernick);
            jsonObj.put("photo", photo);
            jsonObj.put("tel", tel);
            jsonText = jsonObj.toString();

        } catch (Exception e) {
        }

        return jsonText;
    }

    @Override
    public void parseJson(JSONObject json) throws Exception {
        userid = getString(json, "userid");
        sessioncode = getString(json, "sessioncode");
        usernick = getString(json, "usernick");
        photo = getString(json, "photo");
        // tel uses optString, so a missing tel gives an empty string, and vipexp and vipendtime
        // fall back to 0 when absent.
        tel = json.optString("tel");
        vipexp = json.optInt("vipexp", 0);
        vipendtime = json.optInt("vipendtime", 0);
    }
}
