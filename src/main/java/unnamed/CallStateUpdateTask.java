/*
 * Maps a numeric call status code to a signaling state and a reason, writes both onto the call,
 * and reports them to call.callListener before anything else happens. For code 200 on a joined
 * call, the room's remote tracks get media listeners and are subscribed. For any code of 400 or
 * above, the call is torn down last. A callId missing from client.roomCalls is parsed and then
 * dropped. A missing callId or code raises JSONException, which is logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Applies a call status code to the MilatroCall2 stored in client.roomCalls under callId, tells its
 * listener, and after an answer subscribes to the room's remote tracks.
 */
public final class CallStateUpdateTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public CallStateUpdateTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final String callId = this.request.getString("callId");
            final int statusCode = this.request.getInt("code");
            // CALLING with an empty reason is the default, so a code below 400 with no case of its
            // own, such as 181 or 302, reaches the listener as CALLING with an empty reason.
            MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
            String signalingReason = "";
            switch (statusCode) {
                case 100:
                    signalingReason = "Calling";
                    break;
                case 180:
                case 183:
                    signalingState = MilatroCall2.SignalingState.RINGING;
                    signalingReason = "Ringing";
                    break;
                case 200:
                    signalingState = MilatroCall2.SignalingState.ANSWERED;
                    signalingReason = "Starting";
                    break;
                // These two cases come before the default branch, which would otherwise turn 486
                // and 603 into ENDED with the NORMAL cause.
                case 486:
                case 603:
                    signalingState = MilatroCall2.SignalingState.BUSY;
                    signalingReason = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                    break;
                default:
                    // Example: 404 gives ENDED with the NORMAL cause value, while 302 fails this
                    // test and keeps the CALLING default.
                    if (statusCode >= 400) {
                        signalingState = MilatroCall2.SignalingState.ENDED;
                        signalingReason = MilatroCall2.EndCallCause.NORMAL.getValue();
                    }
                    break;
            }
            final MilatroCall2 call = this.client.roomCalls.get(callId);
            if (call != null) {
                // The fields are written before the listener runs, so onSignalingStateChange sees
                // the new code and state on the call it receives.
                call.statusCode = statusCode;
                call.signalingState = signalingState;
                final MilatroCall2.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    // In this code the last two arguments are always -1 and an empty string.
                    listener.onSignalingStateChange(call, signalingState, signalingReason, -1, "");
                }
                // Subscribing happens only for 200, and only when call.joined is set.
                if (statusCode == 200 && call.joined) {
                    final MilatroRoom room = call.room;
                    if (room != null) {
                        List<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());
                        // Local tracks are dropped from this copy, walking backwards so a removal
                        // never shifts an unvisited index. room.tracks itself is left as it is.
                        if (tracks.size() > 0) {
                            for (int t = tracks.size() - 1; t >= 0; --t) {
                                if (tracks.get(t).isLocal()) {
                                    tracks.remove(t);
                                }
                            }
                        }
                        for (int j = 0; j < tracks.size(); ++j) {
                            final MilatroVideoTrack track = tracks.get(j);
                            // Tracks with extraFlag set are not subscribed.
                            if (!track.extraFlag) {
                                // The listener is attached to the track before room.subscribe is
                                // called for it. It captures both call and listener from this run.
                                track.setListener(new MilatroVideoTrack.Listener() {
                                    @Override
                                    public void onMediaAvailable() {
                                        // The first non-screen-capture track to deliver media
                                        // becomes call.remoteTrack and goes to onRemoteStream.
                                        // Screen captures and all later tracks go to
                                        // onVideoTrackAdded.
                                        if (call.remoteTrack == null) {
                                            if (track.isScreenCapture()) {
                                                if (listener != null) {
                                                    listener.onVideoTrackAdded(track);
                                                }
                                            } else {
                                                call.remoteTrack = track;
                                                if (listener != null) {
                                                    listener.onRemoteStream(call);
                                                }
                                            }
                                        } else if (listener != null) {
                                            listener.onVideoTrackAdded(track);
                                        }
                                    }

                                    @Override
                                    public void onMediaStateChange(final MilatroVideoTrack.MediaState mediaState) {
                                        if (listener != null) {
                                            // CONNECTED maps to CONNECTED, and every other track
                                            // media state maps to DISCONNECTED.
                                            listener.onMediaStateChange(call, (mediaState == MilatroVideoTrack.MediaState.CONNECTED) ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
                                        }
                                    }
                                });
                                // Audio is always requested. Video is requested only when
                                // call.isVideoCall() is true at the moment of subscribing.
                                final MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                options.audio(true);
                                options.video(call.isVideoCall());
                                // The success callback does nothing, so a finished subscription is
                                // not reported to the call listener from here.
                                room.subscribe(track, options, new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                            }
                        }
                    }
                }
                // 486 and 603 are both at least 400, so every code from 400 up, BUSY included,
                // tears the call down, and this happens only after the listener has been told.
                if (statusCode == 486 || statusCode == 603 || statusCode >= 400) {
                    call.teardown();
                }
            }
        } catch (JSONException e) {
            // Any failed JSON lookup is only logged. Because callId and code are read before any
            // write, a bad request leaves the call's previous state untouched.
            e.printStackTrace();
        }
    }
}
