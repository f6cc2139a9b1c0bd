/*
 * Drives the Audio557417 screen against the real AudioService through Host, which runs the
 * services Robolectric only records and gives every track TRACK_MILLISECS of audio. Each test
 * opens the screen afresh, acts through clicks, row taps or by moving the main looper's clock, and
 * calls host.settle after each step so the service's work and the views' updates are done before
 * anything is asserted.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio557417 activity;
    /**
     * The same instance serves the whole test, since Host keeps one controller per service class
     * and never destroys an AudioService, even one that stopped itself.
     */
    private AudioService service;

    @Before
    public void openScreen() {
        host = new Host();
        activity = open();
        service = host.service(AudioService.class);
    }

    /**
     * Opens the screen from the package's launcher intent, as a user would, and settles so the
     * playlist and any services the launch starts have finished before a test looks at it.
     */
    private Audio557417 open() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio557417 screen = Robolectric.buildActivity(Audio557417.class, launch).setup().get();
        host.settle();
        return screen;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * idleFor runs the main looper's tasks that fall due within the given time, such as timed
     * callbacks from the player and the screen; settle then runs whatever those tasks started.
     */
    private void passTime(long millisecs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * A row counts as marked only with a ColorDrawable background whose colour is not 0, fully
     * transparent; no background or any other drawable counts as unmarked.
     */
    private boolean isMarked(int index) {
        return row(index).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row(index).getBackground()).getColor() != 0;
    }

    @Test
    public void rowTapPlaysPauseBlinksAndNextMovesTheMark() {
        row(0).performClick();
        host.settle();
        // The extra 200 ms lets the prepared player start; time_total reads 0:02 because each
        // track lasts 2000 ms.
        passTime(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View elapsed = activity.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        // While paused the elapsed time blinks, so its visibility must differ after 600 ms; a
        // blink period that returns to the starting state exactly at 600 ms would fail here.
        passTime(600);
        assertNotEquals(before, elapsed.getVisibility());

        click(R.id.next);
        passTime(200);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(true, isMarked(1));
        assertEquals(false, isMarked(0));
    }

    @Test
    public void repeatButtonCyclesAndTheChoiceIsKeptForANewActivity() {
        ColorFilter off = ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter();
        click(R.id.indicator_repeat);
        // "Current song" is drawn in the toolbar theme's primary colour, OFF in its secondary one
        assertNotEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The fourth click leaves ONE_TRACK chosen, and the screen opened afterwards must show the
        // repeat-one icon, so the mode outlives the activity.
        click(R.id.indicator_repeat);

        activity = open();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private void play(int index) {
        row(index).performClick();
        host.settle();
        passTime(200);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        play(2);
        // With repeat OFF the track plays once and playback stops at its end.
        passTime(Host.TRACK_MILLISECS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        play(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The 200 ms past the track's length lets the restart happen; ONE_TRACK plays index 2
        // again.
        passTime(Host.TRACK_MILLISECS + 200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS moves on from index 2 to the first title, Tone A, so the list wraps round.
        passTime(Host.TRACK_MILLISECS + 200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", service.getCurrentItem().title);
    }

    @Test
    public void previousOnTheFirstTrackStaysOnIt() {
        play(0);
        click(R.id.prev);
        passTime(200);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(true, isMarked(0));
    }

    @Test
    public void aTrackThatFailsToPrepareShowsItsErrorAsTheTitle() {
        // ShadowMediaPlayer throws this IOException when row 2's data source is set, so preparing
        // fails and the title shows the error string with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.com:8000/stream"),
                new IOException("unreachable"));
        play(2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, "Live Radio"), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
