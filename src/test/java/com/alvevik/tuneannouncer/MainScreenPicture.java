/*
 * Renders the launched screen into a bitmap the size of the window's decor view and saves it as a
 * PNG, then prints the file's absolute path.
 */
package com.alvevik.tuneannouncer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric, as the host, launches TuneAnnouncerApp as the launcher
 * does, lets the settings list bind and writes the whole screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenPicture {
    @Test
    public void start() throws Exception {
        TuneAnnouncerApp app = Robolectric.setupActivity(TuneAnnouncerApp.class);
        // Idling the main looper lets the preference list bind before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = app.getWindow().getDecorView();
        // The size comes from layout; Bitmap.createBitmap throws if either side is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so the target folder must
        // already exist.
        File file = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + file.getAbsolutePath());
    }
}
