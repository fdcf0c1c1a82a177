package com.eldania.ishop.object;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Small text helpers: password digest, phone and ID-card checks, raw-file reading and formatting.
 */
public class CommonUtil {

    /** Mainland mobile numbers: 11 digits, "1" then 3-9. */
    private static final Pattern TELPHONE = Pattern.compile("1[3-9]\\d{9}");
    /** 18-character resident ID: 17 digits and a check character (digit or X). */
    private static final Pattern CARD_CODE = Pattern.compile("\\d{17}[\\dXx]");
    private static final int[] CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CARD_CHECKS = "10X98765432";

    /** 32 lowercase hex digits of the UTF-8 text's MD5; passwords are sent this way. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isTelphone(String tel) {
        return tel != null && TELPHONE.matcher(tel).matches();
    }

    /** True for an 18-character ID number whose last character matches its check digit. */
    public static boolean isCardCode(String code) {
        if (code == null || !CARD_CODE.matcher(code).matches()) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (code.charAt(i) - '0') * CARD_WEIGHTS[i];
        }
        return Character.toUpperCase(code.charAt(17)) == CARD_CHECKS.charAt(sum % 11);
    }

    /** Reads the whole stream as UTF-8 text; the caller closes it. */
    public static String getString(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    /** The text in one color (e.g. "#333333"), ready to be appended or given more spans. */
    public static SpannableString getSpnanable(String text, String color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** An amount without trailing zeros: 70.0 gives "70", 12.5 gives "12.5". */
    public static String getIntString(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /** The level as shown beside the level picture, e.g. "3" gives "LV3". */
    public static String getLevelStr(String level) {
        return "LV" + level;
    }

    /** Formats a time in milliseconds in the device's time zone. */
    public static String timestamp2date(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
