package com.torvelio.azc;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Artist, album and year are blank when no info arrived, and genre is always blank. Title and
     * description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        AudioplayerActivity.hideProgress(this.activity);
        this.activity.infoTitle = this.item.title;
        if (ti != null) {
            this.activity.infoArtist = ti.artist;
            this.activity.infoAlbum = ti.album;
            this.activity.infoYear = ti.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoGenre = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        // Set before refreshControls so the controls reflect that the info was requested.
        this.activity.trackInfoRequested = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
