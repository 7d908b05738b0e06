/*
 * Builds the launcher activity through its whole setup on a fixed 360×640 dp screen at extra-high
 * density, which is 720×1280 pixels. Permissions are granted before the build, because setup()
 * runs create through resume at once. follow() then yields the next screen, and settle() runs
 * before the picture is written, so the saved image comes after both.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;

import com.tools.lgv30.floatingbar.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the user has granted the three permissions, the launcher
 * activity runs, the activity it starts opens, and its screen is written to target/start.png.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Harness.grantPermissions(true, true, true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = Harness.follow(splash);
        Harness.settle();
        Harness.savePicture(screen, "target/start.png");
        // The printed class name shows which activity the launcher handed over to, since follow()
        // does not fix it.
        System.out.println("Opened " + screen.getClass().getSimpleName() + "; picture: target/start.png");
    }
}
