/*
 * Starts one activity under Robolectric and saves a PNG image of its window. It uses the package's
 * launcher activity unless the activity system property names a class, builds that activity
 * through setup, runs the main looper, then draws the window's decor view into an ARGB bitmap and
 * writes it under target, named after the activity's simple class name.
 */
package com.obdanex.mp3cutter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does, with Robolectric as its Android host, and writes a picture
 * of its window to target/&lt;activity&gt;.png. -Dactivity names another activity of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent;
        String activity = System.getProperty("activity");
        // When the property is unset or empty, the package manager's launch intent for this
        // package chooses the activity.
        if (activity == null || activity.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
        }
        // asSubclass throws ClassCastException when the named class isn't an Activity.
        Class<? extends Activity> clazz =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(clazz, intent).setup().get();
        // Runs the posted work, so pending layout and UI updates are done before drawing.
        ShadowLooper.idleMainLooper();

        View window = started.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // A relative path, so the image lands in the target folder of the working directory, and
        // that folder has to exist for the stream to open.
        File png = new File("target", clazz.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + clazz.getName() + "; its window is in " + png.getAbsolutePath());
    }
}
