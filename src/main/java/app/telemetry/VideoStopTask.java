/*
 * Runnable that stops a VideoRecorder; if stop throws, it logs at DEBUG and sets the session's
 * stopRequested flag.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.VideoRecorder;
import com.tutelatechnologies.sdk.framework.VideoSession;

/** Stops the video recorder and flags the session when stopping fails. */
public class VideoStopTask implements Runnable {

    public final VideoSession session;
    public final VideoRecorder recorder;

    public VideoStopTask(VideoSession session, VideoRecorder recorder) {
        this.session = session;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        try {
            recorder.stop();
        } catch (Exception e) {
            AppLogger.log(LogLevel.DEBUG.code, "TTQoSHelperFunctions", "Exception while stopping video: ", e);
            // Only a failed stop sets the flag; a normal stop leaves stopRequested untouched, and
            // the exception is not rethrown.
            session.stopRequested.set(true);
        }
    }
}
