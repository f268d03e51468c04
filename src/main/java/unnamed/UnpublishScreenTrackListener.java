package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Empty success callback; nothing follows unpublishing track u.
 */
public final class UnpublishScreenTrackListener
extends StatusListener
{
    @Override
    public final void onSuccess() {
    }
}
