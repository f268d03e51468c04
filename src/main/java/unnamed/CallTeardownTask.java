/*
 * Runnable that ends a MilatroCall2's media session. It reads the call's track and room fields
 * when it runs, unpublishes each track that is set, and then leaves the room and removes it and
 * the call from MilatroVideo.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

/**
 * Unpublishes the local and screen tracks when set, then leaves and releases the room; each step
 * checks only its own field.
 */
public final class CallTeardownTask
implements Runnable
{
    /**
     * The call whose fields are read when run executes, not when the task is built.
     */
    public final MilatroCall2 call;

    public CallTeardownTask(MilatroCall2 milatroCall2) {
        this.call = milatroCall2;
    }

    @Override
    public final void run() {
        MilatroVideoTrack milatroVideoTrack = this.call.localTrack;
        if (milatroVideoTrack != null) {
            this.call.room.unpublish(milatroVideoTrack, new UnpublishLocalTrackListener());
        }
        milatroVideoTrack = this.call.screenTrack;
        if (milatroVideoTrack != null) {
            this.call.room.unpublish(milatroVideoTrack, new UnpublishScreenTrackListener());
        }
        MilatroRoom room = this.call.room;
        if (room != null) {
            // release and forgetCall are called right after leave returns, not from its listener,
            // which does nothing.
            room.leave(false, new LeaveRoomListener());
            MilatroVideo.release(this.call.room);
            MilatroVideo.forgetCall(this.call.client, this.call);
        }
    }
}
