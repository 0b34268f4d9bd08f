/*
 * Checks a cold start without the TvDevice helpers. The application class and its floating tint
 * view exist before any activity is built. A launcher start of MainActivity then shows the
 * settings screen with four rows, requests storage access and queues a GreenTVService start.
 */
package cn.daltetor.tvhousekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSettingsAsksForStorageAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GreenTVApplication);
        // The tint layout has a parent only once it has been added to a window, so this shows that
        // application startup alone attaches it, before any activity is built.
        View tint = ReflectionHelpers.getField(GreenTVModel.getInstance().mEyeFloatWin, "mFloatLayout");
        assertNotNull(tint.getParent());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Settings", main.mTitleText.getText().toString());
        assertEquals("Exit", main.mReturnButton.getText().toString());
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());

        assertEquals(GreenTVModel.PERMISSION_REQUEST_ACCESS_SDCARD, shadowOf(main).getLastRequestedPermission().requestCode);
        // Only the first queued start is checked, and the service is never run here, so its
        // onStartCommand has no effect on this test.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GreenTVService.class.getName(), service.getComponent().getClassName());
        assertEquals(GreenTVService.ACTION_START, service.getAction());
    }
}
