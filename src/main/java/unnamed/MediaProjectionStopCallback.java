/*
 * Reacts to a media projection stopping by only running the base onStop.
 */
package unnamed;

import android.media.projection.MediaProjection;

public final class MediaProjectionStopCallback extends MediaProjection.Callback {

    @Override
    public final void onStop() {
        super.onStop();
    }
}
