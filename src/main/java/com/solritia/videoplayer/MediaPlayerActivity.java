/*
 * Plays the video at the URL given in the launching intent on a full-width surface and reports how
 * playback ended through the activity result. onCreate builds the layout, a new player and a
 * hidden message dialog, and surfaceCreated then sets the source and starts asynchronous
 * preparation, after which onPrepared starts playback. Failures finish with 100, 101 or 102, and
 * completion, close() or a stop flagged by the plugin finish with 103. While the activity lives,
 * the plugin pauses, seeks and shows the dialog through the static player, dialog and text view.
 */
package com.solritia.videoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{

    /**
     * These are static so the plugin can reach the live player, dialog and stop flag through any
     * instance reference. Each onCreate replaces them and onDestroy clears them.
     */
    public static MediaPlayer mediaPlayer;
    public static Context con;
    /**
     * Holder of the single surface view; surfaceCreated passes this field, not its parameter, to
     * setDisplay.
     */
    SurfaceHolder surfaceHolder;
    boolean pausing = false;
    /**
     * Keeps setDataSource to one call per activity, because the surface can be created again and
     * setDataSource is valid only on an idle player.
     */
    boolean sourceSet = false;
    String URL,MINs;
    /**
     * Dialog text, first taken from the intent and then replaced by each ShowDialog call.
     */
    static String MESSAGE;
    Uri targetUri;
    public static Dialog customdialog;
    static TextView txtmsg;
    /**
     * Set by the plugin just before it stops the player; onBufferingUpdate reads it and clears it.
     */
    public static boolean isStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // These params are also used for the dialog's content at the end of onCreate.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        LinearLayout.LayoutParams surfaceparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        surfaceparams.gravity = Gravity.CENTER_VERTICAL;
        layoutparams.gravity = Gravity.CENTER_VERTICAL;

        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(surfaceparams);
        layout.addView(surfaceView);

        setContentView(layout, layoutparams);

        this.URL = getIntent().getStringExtra("URL");
        this.MINs = getIntent().getStringExtra("MINs");
        this.MESSAGE=getIntent().getStringExtra("MESSAGE");

        this.targetUri = Uri.parse(this.getIntent().getStringExtra("URL"));
        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(this);
        // The surface buffer stays 320 by 480 whatever size the view takes, and the buffer is
        // scaled to fit the view.
        surfaceHolder.setFixedSize(320, 480);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Listeners are registered before any data source is set, so a failure during preparation
        // reaches onError.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        if(mediaPlayer.isPlaying())
            mediaPlayer.reset();
        // The stream type has to be set before the player is prepared.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The dialog starts hidden; only ShowDialog shows it.
        customdialog = new Dialog(this);
        customdialog.setTitle("               ");

        LinearLayout customlayout = new LinearLayout(this);
        customlayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text and the button share this params object, so both get the same margins and
        // gravity.
        layoutparams1.setMargins(10, 10, 10, 10);
        layoutparams1.gravity = Gravity.CENTER;

        Button btncontinue=new Button(this);
        txtmsg=new TextView(this);

        btncontinue.setLayoutParams(layoutparams1);
        btncontinue.setText("Continue");
        txtmsg.setLayoutParams(layoutparams1);

        customlayout.addView(txtmsg);
        customlayout.addView(btncontinue);
        customdialog.setContentView(customlayout, layoutparams);

        txtmsg.setText(MESSAGE);

        btncontinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Continue always resumes playback, even when the player was paused before the
                // dialog opened.
                customdialog.dismiss();
                mediaPlayer.start();
            }
        });
    }

    /**
     * Pauses only a playing player, then shows the message; it needs onCreate to have run, since
     * the dialog and text view are null before that and after onDestroy.
     */
    public void ShowDialog(String message){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        MESSAGE=message;
        txtmsg.setText(MESSAGE);
        customdialog.show();
    }

    /**
     * No result is set here, so the caller gets RESULT_CANCELED and the plugin's switch sends
     * nothing back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(customdialog.isShowing())
            customdialog.dismiss();

        if(mediaPlayer.isPlaying())
            mediaPlayer.stop();

        this.finish();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * The source is set only the first time; a surface created again only gets the display.
     * prepareAsync() returns at once and onPrepared starts playback. Each failure finishes with its
     * own code: 100 for a bad argument, 101 for a wrong player state, 102 for an I/O error.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs on every surface creation, because a new surface replaces the one the player was
        // drawing to.
        mediaPlayer.setDisplay(surfaceHolder);
        if(sourceSet)
            return;
        sourceSet = true;
        try {
            mediaPlayer.setDataSource(getApplicationContext(),this.targetUri);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // The result is set before finish so it is the one delivered to the plugin.
            setResult(100);
            this.finish();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            setResult(101);
            this.finish();
            e.printStackTrace();
        } catch (IOException e) {
            setResult(102);
            this.finish();
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {}

    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    /**
     * A failure while preparing or playing finishes with 102, as an I/O error does.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        setResult(102);
        this.finish();
        return true;
    }

    /**
     * Nulling the static fields makes the plugin's null checks fail once this activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
        mediaPlayer = null;
        customdialog = null;
        txtmsg = null;
    }


    public void close(){
        setResult(103);
        this.finish();
    }

    /**
     * Finishes with 103 only when the player has stopped, and the plugin answers with "Finished".
     */
    public void onCompletion(MediaPlayer player) {
        Log.e("mp.isPlaying()", "mp.isPlaying()" +  player.isPlaying());

        if(!player.isPlaying()){
            setResult(103);
            this.finish();
        }
    }

    public boolean onInfo(MediaPlayer player, int what, int extra) {
        return false;
    }


    /**
     * The stop check runs only when a buffering update arrives: if the plugin's stop action set
     * isStopped and the player no longer plays, this finishes with 103 and clears the flag, while
     * a plain pause leaves the flag false and only logs.
     */
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        Log.e("onBufferingUpdate", ""+percent);

        if(!player.isPlaying()){

            if(this.isStopped){
                setResult(103);
                this.finish();
                this.isStopped = false;
            }
            Log.e("onBufferingUpdate stopped", ""+percent);
        }
    }
}
