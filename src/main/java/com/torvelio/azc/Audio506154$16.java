package com.torvelio.azc;

/**
 * Forwards track data loading results to the owning Audio506154 for one AudioItem.
 */
final class Audio506154$16 implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final Audio506154 owner;
    
    Audio506154$16(Audio506154 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }
    
    @Override
    public final void onResult(AudioData trackAudioData) {
        owner.onAudioDataLoaded(item, trackAudioData);
    }
    
    @Override
    public final void onFailure(String response, int statusCode) {
        // Only these two status codes keep the response; any other failure is dropped silently.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = response;
        }
    }
};
