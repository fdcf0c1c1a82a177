/*
 * Checks CommonUtil's helpers with fixed inputs: md5 text, the mobile number and identity card
 * checks, timestamp formatting in a pinned time zone, and reading the province raw resource into a
 * tree. The tests run under a plain Application through @Config, so the app's own Application
 * subclass is not created and these tests do not depend on the backend. Each test stands alone.
 * The one that changes the default time zone restores it in a finally block.
 */
package com.eldania.ishop.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eldania.ishop.R;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilTest {

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        // A known digest for a common password, checked as 32 lowercase hex digits.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtil.md5("123456"));
        // first byte 0x0c: each byte needs two digits
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonUtil.md5("a"));
    }

    @Test
    public void isTelphoneTakesOnlyElevenDigitMobileNumbers() {
        // A number passes only when it starts with 1 and has exactly 11 characters, all digits;
        // each false case breaks exactly one of these.
        assertTrue(CommonUtil.isTelphone("13812345678"));
        assertFalse(CommonUtil.isTelphone("23812345678"));
        assertFalse(CommonUtil.isTelphone("1381234567"));
        assertFalse(CommonUtil.isTelphone("138123456789"));
        assertFalse(CommonUtil.isTelphone("1381234567a"));
    }

    @Test
    public void isCardCodeChecksLengthAndCheckDigit() {
        // The 18th character is a check digit and may be X; the first and third inputs differ only
        // there, so a wrong check digit fails, while 17 characters or an X before the end also
        // fail.
        assertTrue(CommonUtil.isCardCode("11010519491231002X"));
        assertTrue(CommonUtil.isCardCode("440304199001011233"));
        assertFalse(CommonUtil.isCardCode("110105194912310021"));
        assertFalse(CommonUtil.isCardCode("44030419900101123"));
        assertFalse(CommonUtil.isCardCode("4403041990010112X3"));
    }

    @Test
    public void timestamp2dateFormatsMillisInLocalTime() {
        TimeZone saved = TimeZone.getDefault();
        // Pins the default zone so the expected wall-clock strings hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 1500000000 s is 02:40 UTC, shown as 10:40 at UTC+8; the next value is 12 hours
            // later, 22:40, and the single M and d print the month and day unpadded.
            assertEquals("2017-07-14 10:40:00", CommonUtil.timestamp2date(1500000000L * 1000L, "yyyy-MM-dd HH:mm:ss"));
            assertEquals("20177月14日22:40:00", CommonUtil.timestamp2date(1500043200L * 1000L, "yyyyM月d日HH:mm:ss"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** The address dialogs read R.raw.province with getString: three levels, ids unique. */
    @Test
    public void provinceFileReadsAsThreeLevelTree() throws Exception {
        // The plain Application still carries the app's resources, so R.raw.province opens.
        InputStream is = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.province);
        String json = CommonUtil.getString(is);
        is.close();
        JSONArray provinces = new JSONArray(json);
        assertEquals("北京市", provinces.getJSONObject(0).getString("name"));
        // One set covers all three levels, so an id repeated anywhere in the tree fails add().
        Set<Integer> ids = new HashSet<>();
        for (int p = 0; p < provinces.length(); p++) {
            JSONObject prov = provinces.getJSONObject(p);
            assertTrue(ids.add(prov.getInt("id")));
            JSONArray cities = prov.getJSONArray("son");
            assertTrue(cities.length() > 0);
            for (int c = 0; c < cities.length(); c++) {
                JSONObject city = cities.getJSONObject(c);
                assertTrue(ids.add(city.getInt("id")));
                JSONArray areas = city.getJSONArray("son");
                assertTrue(areas.length() > 0);
                for (int a = 0; a < areas.length(); a++) {
                    JSONObject area = areas.getJSONObject(a);
                    assertTrue(ids.add(area.getInt("id")));
                    assertTrue(area.getString("name").length() > 0);
                    // Areas are leaves and carry no son array.
                    assertFalse(area.has("son"));
                }
            }
        }
    }
}
