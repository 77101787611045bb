/*
 * Starts the app from its launcher intent with no tag stored and checks the first screen:
 * MainActivity with the add-tag hint, the version text in the drawer, then a hand-off to
 * WelcomeActivity.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvitor.beaglepro.activity.MainActivity;
import com.fenvitor.beaglepro.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsMainScreenThenWelcomeWhenNoTagIsBound() throws Exception {
        // Resolved as the home screen would resolve it, so the manifest's launcher entry is tested
        // too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = StartApp.launch(launch);
        assertTrue(main instanceof MainActivity);
        // All texts shown in the window, joined so that a failed assert prints them.
        String texts = String.join("|", StartApp.shownTexts(main.getWindow().getDecorView()));
        assertTrue(texts, texts.contains(main.getString(R.string.tip_add_tag)));
        String drawer = String.join("|", StartApp.shownTexts(main.findViewById(R.id.versionName)));
        assertTrue(drawer, drawer.contains("3.0.4"));
        // WelcomeActivity is started from the main screen because no tag is bound.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
