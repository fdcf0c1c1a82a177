/*
 * Supplies images to a Lottie animation from a folder in the app's assets, and can read a JSON
 * file from that same folder. Both methods join the folder and file names, adding "/" only when
 * the folder lacks a trailing separator, then open the path through the context's AssetManager.
 * Each returns null instead of throwing when the file cannot be opened or parsed.
 */
package com.eldania.ishop.simple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class LocalAssetDelegate implements ImageAssetDelegate {

    private Context context;
    private String assetName;
    private String jsonName;

    public LocalAssetDelegate(Context context, String assetName, String jsonName) {
        this.context = context;
        this.assetName = assetName;
        this.jsonName = jsonName;
    }

    public JSONObject getJson() {
        String filepath;
        // For example, "anim" and "data.json" give "anim/data.json", and "anim/" gives the same
        // path.
        if (!assetName.endsWith("/") && !assetName.endsWith("\\")) filepath = assetName + "/" + jsonName;
        else filepath = assetName + jsonName;
        String result = null;
        try {
            InputStream is = context.getAssets().open(filepath);

            StringBuilder sb = new StringBuilder();
            String readLine;
            // Line breaks are dropped while appending, which keeps JSON meaning, since breaks can
            // only be whitespace between tokens.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((readLine = br.readLine()) != null) sb.append(readLine);
            br.close();
            result = sb.toString();
        } catch (Exception e) {
        }

        JSONObject jObject = null;
        try {
            // If reading failed, result is still null, this constructor throws, the catch absorbs
            // it, and null is returned.
            jObject = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();
            e.printStackTrace();

        }

        return jObject;
    }

    @Override
    public Bitmap fetchBitmap(LottieImageAsset asset) {
        String name = asset.getFileName();
        String filepath;
        if (!assetName.endsWith("/") && !assetName.endsWith("\\")) filepath = assetName + "/" + name;
        else filepath = assetName + name;
        Bitmap result = null;
        try {
            InputStream is = context.getAssets().open(filepath);
            // decodeStream yields null for undecodable data, so callers get null both for missing
            // and for unreadable images.
            result = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        }

        return result;
    }
}
