package com.eldania.ishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldania.ishop.activity.ActivityLauncher;
import com.eldania.ishop.activity.ActivityMainHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the app starts as its host starts it (Application from
 * the manifest, the launcher activity), the splash gives way to the main host after 3 s, and the
 * home index fills from the stand-in backend. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void splashOpensMainHostWithHomeIndexFilled() {
        ActivityLauncher splash = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        TestSupport.pass(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMainHost.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityMainHost host = Robolectric.buildActivity(ActivityMainHost.class, next).setup().get();
        View root = host.getWindow().getDecorView();
        TestSupport.waitFor("home index goods", () -> visibleTexts(root).contains("蓝牙耳机"));
        System.out.println("Main screen shows: " + visibleTexts(root));
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
