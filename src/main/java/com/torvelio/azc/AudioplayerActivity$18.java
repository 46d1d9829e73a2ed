package com.torvelio.azc;

/**
 * Fills the info fields from the item alone, with every other field blank, then shows dialog 2.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.hideProgress(this.activity);
        // Here the controls refresh before trackInfoRequested is set.
        this.activity.refreshControls();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoGenre = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(2);
    }
}
