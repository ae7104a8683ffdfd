/*
 * Grabs the sync frame nearest 0.1 s (100000 microseconds), scaled to fit within 480 by 480.
 */
package app.chat.ui;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class VideoThumbnails {
    public static Bitmap extractFrame(MediaMetadataRetriever retriever) {
        return retriever.getScaledFrameAtTime(100000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480);
    }
}
