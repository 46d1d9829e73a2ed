package com.torvelio.azc;

final class Audio506160_StreamMetadataListener implements StreamMetadataTask.Listener {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160_StreamMetadataListener(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata result) {
        // A failed lookup (null) records the URL, so it is not queried again.
        if (result == null)
            owner.lastFailedUrl = item.uri;
        owner.showTrackInfo(item, result);
    }
}
