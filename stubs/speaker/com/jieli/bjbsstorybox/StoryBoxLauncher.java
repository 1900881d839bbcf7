/* The launcher's host part: starts the app under Robolectric with the speaker stand-in on (README). */
package com.jieli.bjbsstorybox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import speaker.Host;
import speaker.Speaker;

/**
 * Does what Android does when the user opens the app: the speaker is switched on and in range, the
 * launcher activity is built and the app runs a while; the window is saved as
 * target/storybox-home.png, then, once the device tab is shown and its scan has found the speaker,
 * as target/storybox-device.png, and the app's log is printed. Started by name (README), not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoryBoxLauncher {

    @Test
    public void start() throws Exception {
        new Speaker().turnOn();
        Host.grantBluetoothPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(3000);
        screenshot(activity, "target/storybox-home.png");
        activity.findViewById(R.id.tv_tab_device).performClick();
        RecyclerView devices = activity.findViewById(R.id.rc_device_list);
        Host.runUntil(() -> devices.getAdapter().getItemCount() > 0, 20000);
        Host.run(500);
        screenshot(activity, "target/storybox-device.png");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("LOG " + "VVDIWEA".charAt(Math.max(0, Math.min(6, item.type - 1))) + "/" + item.tag + ": " + item.msg);
        }
    }

    private static void screenshot(MainActivity activity, String path) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
