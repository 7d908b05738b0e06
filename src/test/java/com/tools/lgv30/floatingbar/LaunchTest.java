package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.tools.lgv30.floatingbar.activity.MainActivity;
import com.tools.lgv30.floatingbar.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        Harness.resetStore();
    }

    @Test
    public void grantedUserReachesMainScreenWithFirstRunTabs() throws Exception {
        Harness.grantPermissions(true, true, true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = Harness.follow(splash);

        assertTrue(screen instanceof MainActivity);
        assertTrue(splash.isFinishing());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Apps", "Music", "Tools", "Weather", "Contacts", "Links", "Dice", "Recent"), titles);
    }
}
