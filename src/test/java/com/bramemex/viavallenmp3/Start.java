/*
 * Launches the main activity from the package's launch intent, lets the Host settle, then prints
 * the title, each laid-out playlist row, the track bar and whether play or pause shows. It then
 * draws the decor view into a bitmap and saves it, which needs the window already laid out by
 * setup.
 */
package com.bramemex.viavallenmp3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android's launcher does, under Robolectric, with Host playing Android's part
 * for the services. It prints the screen and writes a picture of its window to target/screen.png.
 * It is kept out of the test run: `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio557417 activity = Robolectric.buildActivity(Audio557417.class, launch).setup().get();
        host.settle();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the list holds as child views are printed, so items scrolled out of the window
        // are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        // Only play is checked: any state but VISIBLE, including INVISIBLE, is reported as pause.
        boolean playShows = activity.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        System.out.println("Shows: " + (playShows ? "play" : "pause"));

        View window = activity.getWindow().getDecorView();
        // createBitmap throws when a size is zero, so this fails if the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
