/*
 * Drives the app the way a television would at startup and records the result. It sends a boot
 * broadcast and runs the service starts it causes, then does a launcher start of MainActivity and
 * runs its service starts. Finally it draws a screenshot and prints the title, the button and each
 * preference row with its on/off state.
 */
package cn.daltetor.tvhousekeeper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: plays the device's part (boot, a tap on the launcher, the service
 * starts the app asks for), then writes target/start-screen.png and prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        // The broadcast only queues its effects; runStartedServices idles the main looper before
        // draining the service starts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TvDevice.runStartedServices();
        MainActivity main = TvDevice.launch();
        TvDevice.idle();

        View screen = main.getWindow().getDecorView();
        // The size comes from the layout that the qualifiers set up, so the view must already be
        // laid out by the idle above.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.mTitleText.getText() + " [" + main.mReturnButton.getText() + "]");
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference item = (Preference) list.getAdapter().getItem(i);
            // Switch and checkbox rows report their checked state; any other Preference prints its
            // title alone.
            String state = item instanceof TwoStatePreference
                    ? (((TwoStatePreference) item).isChecked() ? " : on" : " : off") : "";
            System.out.println("  " + item.getTitle() + state);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
