/*
 * Robolectric tests that drive MainActivity through its title spinner, script and translation
 * toggles, play button and share menu item, then check the shown text, toasts, sent intents and
 * the shadow MediaPlayer's state. Before each test, start() registers fake media for two stream
 * URLs, builds the activity and drains the main looper. The select and click helpers idle the
 * looper after every action, so work the activity posts has run before any assertion. play() adds
 * a 500 ms idle, which matches the registered preparation delay, so the player is already playing
 * when the helper returns.
 */
package com.lordavo.yeshubhajan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Spinner spinner;

    @Before
    public void start() {
        for (int n = 1; n <= 2; n++) {
            // Each stream gets a 60000 ms duration and a 500 ms preparation delay, so idling 500
            // ms finishes preparing and idling one minute plays a stream to its end.
            ShadowMediaPlayer.addMediaInfo(stream(n), new ShadowMediaPlayer.MediaInfo(60000, 500));
        }
        // setup() takes the activity through create, start and resume, so the launch toast and
        // window flags exist before the first test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        spinner = activity.findViewById(R.id.spinner1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The URLs must match the data source the activity sets for the same position; otherwise the
     * shadow player has no media info and the 500 ms and 60000 ms timings do not apply.
     */
    private static DataSource stream(int n) {
        return DataSource.toDataSource("http://www.songsite.example/wp-content/uploads/bhajan" + n + ".mp3");
    }

    private void select(int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int array, int position) {
        return activity.getResources().getStringArray(array)[position];
    }

    private void play(int position) {
        select(position);
        click(R.id.playButton);
        // Idling exactly the preparation delay is what moves the player from preparing to playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.mPlayer.isPlaying());
    }

    @Test
    public void launchShowsHindiTitlesToastAndShare() {
        // Three entries means a placeholder at position 0 plus the two bhajans; position 0 shows
        // empty text.
        assertEquals(3, spinner.getCount());
        assertEquals(title(R.array.bhajan_titles_hindi, 1), spinner.getItemAtPosition(1));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must have an internet connection"));
        ArrayList<View> share = new ArrayList<>();
        // The share item is found by its visible text, and the first match must carry the share
        // id.
        activity.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(R.id.share, share.get(0).getId());
    }

    @Test
    public void selectingTitleShowsItsBhajanAndPositionZeroShowsNothing() {
        select(1);
        assertEquals(activity.getString(R.string.bhajan_1), text(R.id.bhajanContent));
        select(2);
        assertEquals(activity.getString(R.string.bhajan_2), text(R.id.bhajanContent));
        select(0);
        assertEquals("", text(R.id.bhajanContent));
    }

    @Test
    public void romanToggleSwapsTitlesAndKeepsPosition() {
        select(2);
        click(R.id.romanToggle);
        assertEquals(title(R.array.bhajan_titles, 2), spinner.getSelectedItem());
        assertEquals(activity.getString(R.string.trbhajan_2), text(R.id.bhajanContent));
        click(R.id.romanToggle);
        assertEquals(title(R.array.bhajan_titles_hindi, 2), spinner.getSelectedItem());
        assertEquals(activity.getString(R.string.bhajan_2), text(R.id.bhajanContent));
    }

    @Test
    public void translationToggleShowsAndBlanksTranslation() {
        select(1);
        click(R.id.translationToggle);
        assertEquals(activity.getString(R.string.translation_1), text(R.id.translationContent));
        click(R.id.translationToggle);
        assertEquals("", text(R.id.translationContent));
    }

    @Test
    public void shareRefusesWithNothingShownThenSendsTitleBhajanAndTranslation() {
        // At position 0 there is no bhajan to share, so no activity is started and a toast is
        // shown instead.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("You must select a bhajan to share first!", ShadowToast.getTextOfLatestToast());

        select(1);
        click(R.id.translationToggle);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(title(R.array.bhajan_titles_hindi, 1), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared body is the bhajan, a blank line, the translation, a blank line, then the
        // fixed footer.
        assertEquals(activity.getString(R.string.bhajan_1) + "\n\n" + activity.getString(R.string.translation_1)
                + "\n\nExported from the Yeshu Bhajan App\nwww.songsite.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listenRefusesAtPositionZeroThenStreamsAndStops() {
        click(R.id.playButton);
        assertEquals("You have to select a bhajan first!", ShadowToast.getTextOfLatestToast());
        // A refused play leaves the existing player untouched in IDLE.
        assertEquals(State.IDLE, shadowOf(activity.mPlayer).getState());

        select(1);
        click(R.id.playButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Between the click and the 500 ms delay, the progress bar is visible and the player is
        // still PREPARING.
        assertEquals(State.PREPARING, shadowOf(activity.mPlayer).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Stop", text(R.id.playButton));
        assertTrue(activity.mPlayer.isPlaying());
        assertEquals(stream(1), shadowOf(activity.mPlayer).getDataSource());
        click(R.id.playButton);
        // A second click while playing returns the player to IDLE and the label to Listen.
        assertEquals(State.IDLE, shadowOf(activity.mPlayer).getState());
        assertEquals("Listen", text(R.id.playButton));

        play(1);
        // Idling one minute equals the 60000 ms duration, so playback completes on its own and the
        // label resets. Playing again afterwards shows that a completed player can be started
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Listen", text(R.id.playButton));
        play(1);
    }

    @Test
    public void playbackStopsOnNewBhajanAndActivityStopButNotOnToggle() {
        play(1);
        MediaPlayer first = activity.mPlayer;
        // Switching script keeps the same player instance playing.
        click(R.id.romanToggle);
        assertSame(first, activity.mPlayer);
        assertTrue(first.isPlaying());
        select(2);
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals("Listen", text(R.id.playButton));

        // With no idle after this click, the player is still buffering. Selecting another bhajan
        // must release it and hide the progress bar.
        click(R.id.playButton);
        MediaPlayer buffering = activity.mPlayer;
        select(1);
        assertEquals(State.END, shadowOf(buffering).getState());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        play(2);
        MediaPlayer second = activity.mPlayer;
        // Stopping the activity releases the playing player, and destroy leaves whatever player is
        // held in END.
        controller.pause().stop();
        assertEquals(State.END, shadowOf(second).getState());
        controller.destroy();
        assertEquals(State.END, shadowOf(activity.mPlayer).getState());
    }
}
