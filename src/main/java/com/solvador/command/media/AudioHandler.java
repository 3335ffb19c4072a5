/*
 * Passes audio actions from Cordova to AudioSession objects, each kept under an id string sent by
 * the caller. execute reads the id from args[0], and for some actions a second argument, then
 * finds or creates the session in the sessions map and replies through callbackContext. Position,
 * duration and release reply with a value; every other action, unknown names included, replies
 * with an empty string. Sessions are created by startRecordingAudio, startPlayingAudio and
 * getDurationAudio, removed by stopRecordingAudio and release, and all released in onDestroy. A
 * JSONException is reported and answered with JSON_EXCEPTION.
 */
package com.solvador.command.media;

import com.solvador.api.MxpActivity;
import org.apache.cordova.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

@Deprecated
public class AudioHandler extends CordovaPlugin {
    private final String tag = "AudioHandler";
    protected MxpActivity activity = null;
    /**
     * Holds at most one session per id; an entry stays until stopRecordingAudio, release or
     * onDestroy removes it.
     */
    private HashMap<String, AudioSession> sessions = null;

    public AudioHandler() {
        super();
        sessions = new HashMap<String, AudioSession>();
    }

    @Override
public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws ClassCastException if the host activity is not an MxpActivity.
        activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        AudioSession session = null;
        String id = null;
        String data = null;
        
        LogUtil.log(tag, "execute call, action : " + action + ", data : " + args.toString());
        // Every normal reply uses OK; only the JSON error path sends another status.
        PluginResult.Status status = PluginResult.Status.OK;
        
        try {
            if (action.equals("startRecordingAudio")) {
                id = args.getString(0);
                data = args.getString(1);
                // If the id already has a session, nothing starts, and the caller still gets OK
                // with an empty string.
                if (!sessions.containsKey(id)) {
                    session = new AudioSession(this, id, activity);
                    sessions.put(id, session);
                    session.startRecording(data);
                }
            } else if (action.equals("stopRecordingAudio")) {
                id = args.getString(0);
                session = sessions.get(id);
                if (session != null) {
                    session.stopRecording();
                    // Removing the entry after stopping means the next startRecordingAudio with
                    // this id builds a new session.
                    sessions.remove(id);
                }
            } else if (action.equals("startPlayingAudio")) {
                id = args.getString(0);
                data = args.getString(1);
                session = sessions.get(id);
                // An existing session is reused, for example one created earlier by
                // getDurationAudio.
                if (session == null) {
                    session = new AudioSession(this, id, activity);
                    sessions.put(id, session);
                }
                
                session.startPlaying(data);
            } else if (action.equals("seekToAudio")) {
                id = args.getString(0);
                int milliseconds = args.getInt(1);
    
                session = sessions.get(id);
                if (session != null) {
                    session.seekTo(milliseconds);
                }
            } else if (action.equals("pausePlayingAudio")) {
                id = args.getString(0);
                session = sessions.get(id);
                if (session != null) {
                    session.pausePlaying();
                }
            } else if (action.equals("stopPlayingAudio")) {
                id = args.getString(0);
                session = sessions.get(id);
                if (session != null) {
                    session.stopPlaying();
                }
            } else if (action.equals("getCurrentPositionAudio")) {
                id = args.getString(0);
                session = sessions.get(id);
                // -1 is returned for an unknown id; otherwise milliseconds become seconds, so 2500
                // gives 2.5.
                float position = -1;
                if (session != null) {
                    position = session.getCurrentPosition() / 1000.0F;
                }
                callbackContext.sendPluginResult(new PluginResult(status, position));
                return true;
            } else if (action.equals("getDurationAudio")) {
                id = args.getString(0);
                data = args.getString(1);
                session = sessions.get(id);
                float duration;
                
                if (session != null) {
                    duration = session.getDuration(data);
                } else {
                    // The new session is kept in the map, so a later startPlayingAudio with the
                    // same id reuses it.
                    session = new AudioSession(this, id, activity);
                    sessions.put(id, session);
                    duration = session.getDuration(data);
                }
                callbackContext.sendPluginResult(new PluginResult(status, duration));
                return true;
            } else if (action.equals("release")) {
                id = args.getString(0);
                boolean released;
                // An unknown id replies false instead of failing.
                if (!sessions.containsKey(id)) {
                    released = false;
                } else {
                    session = sessions.get(id);
                    // The entry is removed before release, so the map never holds a released
                    // session.
                    sessions.remove(id);
                    session.release();
                    released = true;
                }
                callbackContext.sendPluginResult(new PluginResult(status, released));
                return true;
            }
    
            // Reached by the actions that reply with no value and by any unrecognised action,
            // which still returns true.
            callbackContext.sendPluginResult(new PluginResult(status, ""));
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(tag, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            // false is returned only after the error result has been sent to the caller.
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Each session is released first, and the map is then emptied in one step.
        Iterator<Map.Entry<String, AudioSession>> iter = sessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AudioSession> entry = iter.next();
            entry.getValue().release();
        }
        sessions.clear();
    }
}
