package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

/**
 * Unpublishes tracks t and u when set, then leaves and releases room s; each step checks only its
 * own field.
 */
public final class CallTeardownTask
implements Runnable
{
    public final MilatroCall2 call;

    public CallTeardownTask(MilatroCall2 milatroCall2) {
        this.call = milatroCall2;
    }

    @Override
    public final void run() {
        MilatroCall2 milatroCall2 = this.call;
        MilatroVideoTrack milatroVideoTrack = milatroCall2.t;
        if (milatroVideoTrack != null) {
            milatroCall2.s.unpublish(milatroVideoTrack, new UnpublishLocalTrackListener());
        }
        milatroCall2 = this.call;
        milatroVideoTrack = milatroCall2.u;
        if (milatroVideoTrack != null) {
            milatroCall2.s.unpublish(milatroVideoTrack, new UnpublishScreenTrackListener());
        }
        MilatroRoom room = this.call.s;
        if (room != null) {
            // Leave is called with false; its outcome is not acted on, since LeaveRoomListener
            // does nothing.
            room.leave(false, new LeaveRoomListener());
            MilatroVideo.release(this.call.s);
            MilatroCall2 current = this.call;
            MilatroVideo.a(current.r, current);
        }
    }
}
