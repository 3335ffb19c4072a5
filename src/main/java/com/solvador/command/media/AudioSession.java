/*
 * Keeps at most one MediaRecorder or one MediaPlayer per session, never both, and refuses with
 * error 1 a start that would make two. Playback goes through load, which releases any earlier
 * player or recording first; local files and assets are prepared at once and onPrepared is called
 * directly, while http(s) streams report state 1 and prepare in the background. The prepared flag
 * gates seek, pause, stop and position, and playWhenPrepared decides whether onPrepared starts
 * playing. Each status reaches the page as a script run through the handler's web view.
 */
package com.solvador.command.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Records or plays one audio file for the id the script gave, and reports its state to the page
 * through Media.onStatus(id, type, value): type 1 state (1 starting, 2 running, 3 paused, 4 stopped),
 * 2 duration in seconds, 3 position in seconds, 9 error {code}.
 */
public class AudioSession implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final int MEDIA_STATE = 1;
    private static final int MEDIA_DURATION = 2;
    private static final int MEDIA_POSITION = 3;
    private static final int MEDIA_ERROR = 9;

    private static final int STATE_STARTING = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;

    /**
     * Codes sent in the error value; onError sends the player's own what code instead, which need
     * not be one of these.
     */
    private static final int MEDIA_ERR_ABORTED = 1;
    private static final int MEDIA_ERR_NONE_SUPPORTED = 4;

    private final String tag = "AudioSession";
    private final AudioHandler handler;
    private final String id;
    private final MxpActivity activity;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private String file = null;
    /**
     * True only from onPrepared until release, so calls made while a stream is still preparing do
     * nothing.
     */
    private boolean prepared = false;
    /**
     * Set by load from its play argument, and by startPlaying when the same stream is still
     * preparing; read only in onPrepared.
     */
    private boolean playWhenPrepared = false;

    public AudioSession(AudioHandler handler, String id, MxpActivity activity) {
        this.handler = handler;
        this.id = id;
        this.activity = activity;
    }

    /** Records from the microphone into the file (AAC in an MPEG-4 container). */
    public void startRecording(String file) {
        // Recording is refused while any player exists, even a paused or stopped one, and while
        // already recording.
        if (player != null || recorder != null) {
            sendError(MEDIA_ERR_ABORTED);
            return;
        }
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare before start; a wrong order throws, which the catch turns into error 1.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(resolve(file));
            recorder.prepare();
            recorder.start();
            sendStatus(MEDIA_STATE, STATE_RUNNING);
        } catch (IOException | RuntimeException e) {
            LogUtil.log(tag, e);
            // The failed recorder is released and cleared so later recording or playback is not
            // refused.
            recorder.release();
            recorder = null;
            sendError(MEDIA_ERR_ABORTED);
        }
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no data to write
            LogUtil.log(tag, e);
        }
        // Released and cleared even when stop threw, and state 4 is still sent.
        recorder.release();
        recorder = null;
        sendStatus(MEDIA_STATE, STATE_STOPPED);
    }

    /** Plays the file (a path, file:// or /android_asset/ Uri, or an http(s) stream), resuming it when paused. */
    public void startPlaying(String file) {
        if (recorder != null) {
            sendError(MEDIA_ERR_ABORTED);
            return;
        }
        // Another file, or no player, goes through load; the same file resumes a prepared player,
        // including one stopped or finished, or only marks a still-preparing stream to start.
        if (player == null || !file.equals(this.file)) {
            load(file, true);
        } else if (prepared) {
            player.start();
            sendStatus(MEDIA_STATE, STATE_RUNNING);
        } else {
            playWhenPrepared = true;
        }
    }

    public void seekTo(int milliseconds) {
        if (player != null && prepared) {
            player.seekTo(milliseconds);
            // Milliseconds are reported as seconds, e.g. 1500 gives 1.5.
            sendStatus(MEDIA_POSITION, milliseconds / 1000.0F);
        }
    }

    public void pausePlaying() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            sendStatus(MEDIA_STATE, STATE_PAUSED);
        }
    }

    public void stopPlaying() {
        if (player != null && prepared) {
            // Stop is a pause plus a rewind to 0, so the player stays prepared and the same file
            // plays again without reloading.
            player.pause();
            player.seekTo(0);
            sendStatus(MEDIA_STATE, STATE_STOPPED);
        }
    }

    /** Position in milliseconds, or -1 when nothing is loaded. */
    public long getCurrentPosition() {
        if (player == null || !prepared) {
            return -1;
        }
        int position = player.getCurrentPosition();
        sendStatus(MEDIA_POSITION, position / 1000.0F);
        return position;
    }

    /** Duration of the file in seconds: -2 while recording, -1 while a stream is still loading. */
    public float getDuration(String file) {
        if (recorder != null) {
            return -2;
        }
        // Asking for another file's duration replaces the current player, ending its playback, and
        // loads the new file without starting it.
        if (player == null || !file.equals(this.file)) {
            load(file, false);
        }
        // A stream's first call returns -1; the real value comes later as a type 2 status from
        // onPrepared.
        return prepared ? player.getDuration() / 1000.0F : -1;
    }

    public void release() {
        stopRecording();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Sent on every prepare, e.g. 183500 ms is reported as 183.5.
        sendStatus(MEDIA_DURATION, mp.getDuration() / 1000.0F);
        if (playWhenPrepared) {
            mp.start();
            sendStatus(MEDIA_STATE, STATE_RUNNING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendStatus(MEDIA_STATE, STATE_STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.log(tag, "media player error " + what + ", " + extra);
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow
        // it.
        release();
        sendError(what);
        return true;
    }

    /** Opens the file in a new player: local files are prepared at once, streams in the background. */
    private void load(String file, boolean play) {
        // Releasing first ends any earlier player or recording before the new player exists,
        // keeping the one-at-a-time rule.
        release();
        this.file = file;
        this.playWhenPrepared = play;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Streams return right after prepareAsync; onPrepared or onError answers later.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                player.setDataSource(file);
                sendStatus(MEDIA_STATE, STATE_STARTING);
                player.prepareAsync();
                return;
            }
            String path = resolve(file);
            if (path.startsWith("/android_asset/")) {
                // An asset has no file path, so it is opened by descriptor with its offset and
                // length.
                AssetFileDescriptor fd = activity.getAssets().openFd(path.substring("/android_asset/".length()));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(path);
            }
            player.prepare();
            // Called directly, so a local file reports its duration and honours play the same way
            // a stream does.
            onPrepared(player);
        } catch (IOException | RuntimeException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(tag, e);
            release();
            // Any load failure releases the half-built player and reports error 4.
            sendError(MEDIA_ERR_NONE_SUPPORTED);
        }
    }

    /** The file's path: file:// is dropped, a relative name is taken in the app's files directory. */
    private String resolve(String file) {
        String path = file.startsWith("file://") ? file.substring("file://".length()) : file;
        return path.startsWith("/") ? path : new File(activity.getFilesDir(), path).getPath();
    }

    private void sendError(int code) {
        // Written as a script object literal, so the page receives {code:1} as an object, not a
        // string.
        sendStatus(MEDIA_ERROR, "{code:" + code + "}");
    }

    private void sendStatus(int type, Object value) {
        // The id is quoted as a JSON string literal; value is appended as is, a number or the
        // error literal.
        handler.webView.sendJavascript("Media.onStatus(" + JSONObject.quote(id) + ", " + type + ", " + value + ");");
    }
}
