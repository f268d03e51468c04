package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Empty success callback; nothing follows unpublishing the screen track.
 */
public final class UnpublishScreenTrackListener
extends StatusListener
{
    @Override
    public final void onSuccess() {
    }
}
