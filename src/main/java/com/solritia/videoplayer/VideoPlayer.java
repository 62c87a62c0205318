/*
 * Cordova plugin that opens MediaPlayerActivity for a video URL and forwards playback commands to
 * it. playVideo starts the activity for a result with request code 1, and onActivityResult turns
 * the codes 100 to 103 into an error or "Finished" on the callback kept from that call. The other
 * actions work on the activity's static player, dialog and stop flag. Each returns false when no
 * player exists, which happens before the activity's onCreate and after its onDestroy.
 */
package com.solritia.videoplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;
import android.widget.VideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlayer  extends CordovaPlugin {

    private WebView webview;
    VideoView video;
    MediaPlayer player;
    /**
     * Taken from the playVideo arguments and passed on as extras; setMessageAlert and
     * seekToPosition overwrite MESSAGE and MINs.
     */
    String URL,MINs,MESSAGE;
    Intent next;
    CallbackContext callback;
    /**
     * Last read position in whole seconds, starting at 0 and sent again when no player exists.
     */
    int getVideoCurrentDuration = 0;
    /**
     * Not the activity on screen, which the system creates from the intent; it serves to reach the
     * static player and dialog and to call ShowDialog.
     */
    MediaPlayerActivity act = new MediaPlayerActivity();


    /**
     * Returning false tells Cordova the action was not handled, so the JavaScript side gets an
     * invalid-action error.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {


        Log.e("Action", "" + action);

        if ("playVideo".equals(action)) {

            // Only playVideo sets this, so activity results go to the context of the call that
            // opened the player.
            callback =  callbackContext;

            // The activity is started on the UI thread. Any failure is reported to the caller.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Expects URL, minutes and message at indexes 0 to 2; a missing index
                        // throws JSONException, which the catch reports as an error.
                        URL  = args.getString(0);
                        MINs = args.getString(1);
                        MESSAGE = args.getString(2);
                        playVideo(URL);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("Error in Video playing");
                    } catch (Exception e){
                        e.printStackTrace();
                        callbackContext.error("Error in Video playing");
                    }
                }
            });
            // Returns at once; the outcome arrives later through onActivityResult.
            return true;
        }
        else if ("pause".equals(action)) {
            Log.e("pause", "pauseVideo");
            if(act.mediaPlayer != null){
                act.mediaPlayer.pause();
                callbackContext.success();
                return true;
            } else{
                return false;
            }

        } else if ("play".equals(action)) {
            Log.e("pause", "pauseVideo");
            if(act.mediaPlayer != null){
                act.mediaPlayer.start();
                callbackContext.success();
                return true;
            } else{
                return false;
            }
        } else if ("stop".equals(action)) {
            Log.e("stop", "stopVideo");
            if(act.mediaPlayer != null){

                // When the player is paused, success is still sent without stopping it.
                if(act.mediaPlayer.isPlaying()){
                    // The flag is set before stop() so the activity's buffering handler finishes
                    // with 103 and the playVideo caller receives "Finished".
                    act.isStopped = true;
                    act.mediaPlayer.stop();
                }


                callbackContext.success();
                return true;
            } else{
                return false;
            }

        } else if ("setMessageAlert".equals(action)) {

            // MESSAGE is stored before the null check, so it changes even when the action then
            // returns false.
            MESSAGE = args.getString(0);
            if(act.mediaPlayer != null){
                Dialog();
                Log.e("setMessageAlert", "setMessageAlert");
                callbackContext.success();
                return true;
            } else{
                return false;
            }

        } else if ("seekToPosition".equals(action)) {

            MINs = args.getString(0);

            if((act.mediaPlayer != null)){
                if(act.mediaPlayer.isPlaying()){
                    try {

                        // The position arrives in seconds and seekTo takes milliseconds, so "90"
                        // becomes 90000; a non-numeric value throws NumberFormatException, which
                        // the generic catch reports as "Invalid position".
                        act.mediaPlayer.seekTo(Integer.parseInt(MINs)*1000);

                    } catch (IllegalStateException e1) {
                        // A wrong player state is only logged, and success is still sent.
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error("Invalid position");
                        return true;
                    }

                    Log.e("seekToPosition", "seekToPosition");
                    callbackContext.success();
                    return true;
                } else{
                    Log.e("Else", "Play");
                    return false;
                }
            } else{
                Log.e("Else", "Play");
                return false;
            }

        } else if ("getVideoCurrentDuration".equals(action)) {

            if(act.mediaPlayer != null){

                // Integer division drops the milliseconds, so 65432 ms becomes 65.
                getVideoCurrentDuration = act.mediaPlayer.getCurrentPosition()/1000;

                PluginResult res = new PluginResult(PluginResult.Status.OK, getVideoCurrentDuration);
                // Keeps the JavaScript callback registered after this result.
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;

            } else{
                PluginResult res = new PluginResult(PluginResult.Status.OK, getVideoCurrentDuration);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return false;
            }
        }
        return false;
    }

    public void playVideo(String url) {

        // Routes the started activity's result to this plugin's onActivityResult.
        cordova.setActivityResultCallback(this);
        next= new Intent(cordova.getActivity(), com.solritia.videoplayer.MediaPlayerActivity.class);

        next.putExtra("URL", url);
        next.putExtra("MINs", MINs);
        next.putExtra("MESSAGE", MESSAGE);

        // Request code 1 is the only code onActivityResult acts on.
        cordova.getActivity().startActivityForResult(next,1);

    }

    public void pauseVideo() {
    }

    public void getVideoCurrentDuration() {

    }

    /**
     * Pauses a playing player and shows MESSAGE in the activity's dialog.
     */
    public void Dialog(){
        act.ShowDialog(MESSAGE);
    }

    public void seekToPosition() {

    }

    public void stopVideo() {

    }

    public void setMessageAlert() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 1){
            System.out.println("onactivity called"+ requestCode);

            // Any other code, such as RESULT_CANCELED after the back button, sends nothing to the
            // callback.
            switch(resultCode)
            {
                case 100:
                    System.out.println("onactivity called");
                    callback.error("(IllegalArgumentException");
                    break;
                case 101:
                    callback.error("IllegalStateException");
                    break;
                case 102:
                    callback.error("exception occured cannot play video");
                    break;
                case 103:
                    callback.success("Finished");
                    break;
                default:
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
