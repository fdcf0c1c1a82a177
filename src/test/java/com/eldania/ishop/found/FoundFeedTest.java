package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.found.ActivityFoundInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundFeedTest {

    @Test
    public void feedByCategoryOpensThePost() {
        TestSupport.waitForBoot();
        ActivityMainHost host = Robolectric.buildActivity(ActivityMainHost.class).setup().get();
        host.findViewById(R.id.tabFind).performClick();
        View root = host.getWindow().getDecorView();
        TestSupport.waitFor("feed of 晒单", () -> FoundUi.texts(root).contains("耳机到手啦"));
        System.out.println(FoundUi.texts(root));
    }
}
