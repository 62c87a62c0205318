/*
 * Robolectric tests for the VideoPlayer Cordova plugin, run through HostActivity as a real app
 * would load it. Each test calls the plugin's execute with an action and JSON arguments and
 * records what it sends back in a RecordingCallback. For playVideo, play() takes the intent the
 * plugin started for a result, builds the MediaPlayerActivity it names and fires the fake
 * surface's callbacks. deliverResult() then hands the finished screen's result back to the host so
 * the plugin can answer the waiting callback. Tests read and write MediaPlayerActivity's static
 * mediaPlayer and customdialog directly, and setUp resets that static state before each test.
 */
package com.solritia.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * CLIP is registered in setUp with no preparation delay, so it plays as soon as the surface
     * exists; STREAM gets a 5000 ms delay to act like a network source.
     */
    private static final String CLIP = "file:///sdcard/clip.mp4";
    private static final String STREAM = "https://example.com/clip.mp4";

    /** Records each result the plugin sends, as the app's JavaScript callbacks would get them. */
    static class RecordingCallback extends CallbackContext {
        /**
         * Keeps every result in order, so tests can check the count and whether keepCallback was
         * set, not only the last message.
         */
        final List<PluginResult> results = new ArrayList<PluginResult>();

        RecordingCallback() {
            // The web view is null; this works only because sendPluginResult is overridden and
            // never reaches the base class.
            super("VideoPlayer0", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Status is compared by ordinal because getStatus returns an int. Messages are
         * JSON-encoded, so strings carry quotes ("\"OK\"") and numbers do not ("65"). An empty
         * result list fails here with an index error.
         */
        void assertLast(PluginResult.Status status, String message) {
            PluginResult last = results.get(results.size() - 1);
            assertEquals(status.ordinal(), last.getStatus());
            assertEquals(message, last.getMessage());
        }
    }

    private HostActivity host;
    private VideoPlayer plugin;
    /**
     * Set by play() and read again by deliverResult(), which must route the result under the same
     * intent.
     */
    private Intent started;
    /**
     * Kept so a test can drive the screen's later lifecycle, as destroy() does in the first
     * playback test.
     */
    private ActivityController<MediaPlayerActivity> screenController;

    @Before
    public void setUp() {
        // Resetting the statics keeps one test's player or stopped flag from affecting the next
        // test.
        MediaPlayerActivity.mediaPlayer = null;
        MediaPlayerActivity.isStopped = false;
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin = (VideoPlayer) host.getPluginManager().getPlugin("VideoPlayer");
        // MediaInfo takes duration and preparation delay in milliseconds, so both sources run for
        // 120 s. A data source with no registered info makes the shadow player fail setDataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(CLIP)),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(STREAM)),
                new ShadowMediaPlayer.MediaInfo(120000, 5000));
    }

    /** playVideo as the app calls it, then the player screen it starts and the surface the device creates. */
    private MediaPlayerActivity play(String url, CallbackContext callback) throws Exception {
        assertTrue(plugin.execute("playVideo", new JSONArray(Arrays.asList(url, "0", "Hello")), callback));
        // The intent is consumed here, so each play() call takes the screen started by that call
        // only.
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        screenController = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup();
        MediaPlayerActivity screen = screenController.get();
        createSurface(screen);
        // Runs work posted to the main looper, such as a prepare that finished with zero delay.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static void createSurface(MediaPlayerActivity screen) {
        // Depends on the screen's layout: the content view's first child is a layout whose first
        // child is the SurfaceView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
        // Calls every registered callback, as the device does when the surface appears.
        for (SurfaceHolder.Callback surfaceCallback : holder.getCallbacks()) {
            surfaceCallback.surfaceCreated(holder);
        }
    }

    /** Hands the finished screen's result back to the host activity, as Android does. */
    private void deliverResult(MediaPlayerActivity screen) {
        // The screen must already have called finish; otherwise its result code and intent are not
        // final.
        assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static boolean playing() {
        // Throws if no player exists, so call it only after play().
        return MediaPlayerActivity.mediaPlayer.isPlaying();
    }

    @Test
    public void pluginXmlRegistersTheFeature() {
        assertTrue(host.getPluginManager().getPlugin("VideoPlayer") instanceof VideoPlayer);
    }

    @Test
    public void playVideoPlaysToTheEndAndReportsFinished() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        MediaPlayerActivity screen = play(CLIP, callback);
        assertEquals(CLIP, started.getStringExtra("URL"));
        assertEquals("0", started.getStringExtra("MINs"));
        assertEquals("Hello", started.getStringExtra("MESSAGE"));
        assertTrue(playing());
        assertTrue(callback.results.isEmpty());

        // The user leaves and comes back: the surface is created again and playback goes on.
        shadowOf(MediaPlayerActivity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        createSurface(screen);
        assertFalse(screen.isFinishing());
        assertTrue(playing());

        // Advancing 120 s matches the registered duration, so the completion listener fires.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(103, shadowOf(screen).getResultCode());
        deliverResult(screen);
        callback.assertLast(PluginResult.Status.OK, "\"Finished\"");

        MediaPlayer player = MediaPlayerActivity.mediaPlayer;
        // Destroying the screen is expected to release the player (END state) and clear the static
        // reference.
        screenController.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(MediaPlayerActivity.mediaPlayer);
    }

    @Test
    public void playVideoPreparesAStreamWithoutHoldingTheScreen() throws Exception {
        play(STREAM, new RecordingCallback());
        // The 5 s preparation delay means the stream has not started yet, so play() returned
        // before playback.
        assertFalse(playing());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(playing());

        RecordingCallback failing = new RecordingCallback();
        // A second screen is built while the first one stays open, and play() picks up this call's
        // own intent.
        MediaPlayerActivity screen = play(STREAM, failing);
        // An I/O error from the error listener is expected to close the screen and send an error
        // to this call's callback.
        shadowOf(MediaPlayerActivity.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        deliverResult(screen);
        failing.assertLast(PluginResult.Status.ERROR, "\"exception occured cannot play video\"");
    }

    @Test
    public void playVideoReportsEachFailure() throws Exception {
        RecordingCallback noMedia = new RecordingCallback();
        // none.mp4 has no registered media info, so setDataSource throws IllegalArgumentException
        // and the screen reports it.
        deliverResult(play("file:///sdcard/none.mp4", noMedia));
        noMedia.assertLast(PluginResult.Status.ERROR, "\"(IllegalArgumentException\"");

        String unreadable = "file:///sdcard/broken.mp4";
        // The IOException is raised when this data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, Uri.parse(unreadable)), new IOException("unreadable"));
        RecordingCallback broken = new RecordingCallback();
        deliverResult(play(unreadable, broken));
        broken.assertLast(PluginResult.Status.ERROR, "\"exception occured cannot play video\"");

        RecordingCallback missing = new RecordingCallback();
        // With no arguments, execute still returns true but sends an error and starts no screen.
        assertTrue(plugin.execute("playVideo", new JSONArray(), missing));
        missing.assertLast(PluginResult.Status.ERROR, "\"Error in Video playing\"");
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void everyActionButPlayVideoNeedsAPlayer() throws Exception {
        // No player exists after setUp, so each action returns false; the action name is the
        // assertion message.
        for (String action : new String[] {"pause", "play", "stop", "setMessageAlert", "seekToPosition"}) {
            assertFalse(action, plugin.execute(action, new JSONArray(Arrays.asList("5")), new RecordingCallback()));
        }
    }

    @Test
    public void pauseAndPlayDriveTheRunningVideo() throws Exception {
        play(CLIP, new RecordingCallback());
        RecordingCallback pause = new RecordingCallback();
        assertTrue(plugin.execute("pause", new JSONArray(), pause));
        assertFalse(playing());
        pause.assertLast(PluginResult.Status.OK, "\"OK\"");

        RecordingCallback resume = new RecordingCallback();
        assertTrue(plugin.execute("play", new JSONArray(), resume));
        assertTrue(playing());
        resume.assertLast(PluginResult.Status.OK, "\"OK\"");
    }

    @Test
    public void stopEndsThePlayingVideoAndTheNextBufferingUpdateFinishes() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        MediaPlayerActivity screen = play(CLIP, callback);
        MediaPlayer player = MediaPlayerActivity.mediaPlayer;
        // MediaPlayer has no getter for its buffering listener, so it is read by reflection from
        // the framework field.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");

        // While paused, stop is expected to reply OK and leave the player paused, and a buffering
        // update must not close the screen.
        player.pause();
        RecordingCallback idle = new RecordingCallback();
        assertTrue(plugin.execute("stop", new JSONArray(), idle));
        idle.assertLast(PluginResult.Status.OK, "\"OK\"");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        buffering.onBufferingUpdate(player, 50);
        assertFalse(screen.isFinishing());

        player.start();
        RecordingCallback stop = new RecordingCallback();
        assertTrue(plugin.execute("stop", new JSONArray(), stop));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // After a real stop, the next buffering update finishes the screen with result 103.
        buffering.onBufferingUpdate(player, 60);
        assertEquals(103, shadowOf(screen).getResultCode());
        deliverResult(screen);
        // The stop callback gets exactly one reply; Finished goes to the callback of the original
        // playVideo call.
        assertEquals(1, stop.results.size());
        callback.assertLast(PluginResult.Status.OK, "\"Finished\"");
    }

    @Test
    public void seekToPositionSeeksOnlyWhilePlaying() throws Exception {
        play(CLIP, new RecordingCallback());
        assertTrue(plugin.execute("seekToPosition", new JSONArray(Arrays.asList("90")), new RecordingCallback()));
        ShadowLooper.idleMainLooper();
        // The argument is in seconds: "90" gives 90 × 1000 = 90000 ms.
        assertEquals(90000, MediaPlayerActivity.mediaPlayer.getCurrentPosition());

        MediaPlayerActivity.mediaPlayer.pause();
        // Seeking is refused while paused, so execute returns false and the position stays at
        // 90000.
        assertFalse(plugin.execute("seekToPosition", new JSONArray(Arrays.asList("30")), new RecordingCallback()));
        assertEquals(90000, MediaPlayerActivity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void setMessageAlertPausesAndShowsTheGivenMessageUntilContinue() throws Exception {
        play(CLIP, new RecordingCallback());
        RecordingCallback alert = new RecordingCallback();
        assertTrue(plugin.execute("setMessageAlert", new JSONArray(Arrays.asList("Quiz time")), alert));
        alert.assertLast(PluginResult.Status.OK, "\"OK\"");
        assertFalse(playing());

        Dialog dialog = MediaPlayerActivity.customdialog;
        assertTrue(dialog.isShowing());
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The dialog's first child shows the message and its second child is the button that
        // closes the dialog and resumes playback.
        assertEquals("Quiz time", ((TextView) content.getChildAt(0)).getText().toString());

        content.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(playing());
    }

    @Test
    public void getVideoCurrentDurationSendsWholeSecondsAndKeepsTheCallback() throws Exception {
        play(CLIP, new RecordingCallback());
        shadowOf(MediaPlayerActivity.mediaPlayer).setCurrentPosition(65432);
        RecordingCallback position = new RecordingCallback();
        assertTrue(plugin.execute("getVideoCurrentDuration", new JSONArray(), position));
        // 65432 ms is sent as whole seconds, 65432 / 1000 = 65, with keepCallback set.
        position.assertLast(PluginResult.Status.OK, "65");
        assertTrue(position.results.get(0).getKeepCallback());

        MediaPlayerActivity.mediaPlayer = null;
        RecordingCallback last = new RecordingCallback();
        // With no player, execute returns false but still sends the last position read, 65.
        assertFalse(plugin.execute("getVideoCurrentDuration", new JSONArray(), last));
        last.assertLast(PluginResult.Status.OK, "65");
        assertTrue(last.results.get(0).getKeepCallback());
    }

    @Test
    public void backClosesTheScreenWithNoCallback() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        MediaPlayerActivity screen = play(CLIP, callback);
        // The dialog is shown so the test can check that back also dismisses it.
        MediaPlayerActivity.customdialog.show();

        screen.onBackPressed();
        assertFalse(MediaPlayerActivity.customdialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MediaPlayerActivity.mediaPlayer).getState());
        // Back stops the player and cancels the screen, so the plugin sends nothing to the
        // callback.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        deliverResult(screen);
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void closeFinishesTheScreenWithFinished() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        MediaPlayerActivity screen = play(CLIP, callback);
        // close() finishes the screen with a result that the plugin reports as Finished.
        screen.close();
        deliverResult(screen);
        callback.assertLast(PluginResult.Status.OK, "\"Finished\"");
    }
}
