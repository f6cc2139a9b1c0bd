/*
 * Launches the main screen from the package's launcher intent, lets Host run the services it
 * starts, and checks one row per title in the resources' order, the action bar title, and that
 * AudioService has begun with the first track.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launcherIntentOpensTheScreenWithARowForEachTrack() {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio557417> controller = Robolectric.buildActivity(Audio557417.class, launch).setup();
        host.settle();
        Audio557417 activity = controller.get();

        String[] titles = activity.getResources().getStringArray(R.array.Audio557417_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both the adapter count and each laid-out child are checked, so a missing or extra row
        // fails.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.Audio557417_activity_title), activity.getActionBar().getTitle());

        // A fresh launch plays the first track once the list has come in
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isActive());
        assertEquals(titles[0], audio.getCurrentItem().title);
    }
}
