package com.torvelio.azc;

/**
 * Forwards a stream's figures to the owning Audio506154 for one AudioItem.
 */
final class Audio506154_StreamMetadataListener implements StreamMetadataTask.Listener {
    final AudioItem item;
    final Audio506154 owner;
    
    Audio506154_StreamMetadataListener(Audio506154 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(StreamMetadata result) {
        // A failed lookup (null) keeps the stream's URI, so it is not queried again.
        if (result == null) {
            owner.lastFailedUrl = item.uri;
        }
        owner.showTrackInfo(item, result);
    }
}
