package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Empty success callback; nothing follows unpublishing the local track.
 */
public final class UnpublishLocalTrackListener
extends StatusListener
{
    @Override
    public final void onSuccess() {
    }
}
