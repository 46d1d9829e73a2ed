package com.torvelio.azc;

final class Audio506160$16 implements StreamMetadataLoader.LoadCallback {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160$16(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String _url, int _status) {
        // Only statuses -3 and -1 record the URL. Other statuses are ignored.
        if (_status == -3 || _status == -1)
            owner.lastFailedUrl = _url;
    }
}
