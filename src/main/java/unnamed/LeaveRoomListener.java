/*
 * Empty success callback passed to room.leave; nothing follows a successful leave.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class LeaveRoomListener
extends StatusListener
{
    @Override
    public final void onSuccess() {
    }
}
