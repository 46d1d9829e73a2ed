package com.torvelio.azc;

final class AudioplayerActivity$16 implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the loaded data back to the activity together with the item it was requested for.
     */
    @Override
    public final void onLoaded(AudioData data) {
        AudioplayerActivity.onAudioDataLoaded(this.activity, this.item, data);
    }

    /**
     * Only codes -3 and -1 store the message; all other codes are ignored.
     */
    @Override
    public final void onStatus(String s, int n) {
        if (n == -3 || n == -1) {
            this.activity.statusMessage = s;
        }
    }
}
