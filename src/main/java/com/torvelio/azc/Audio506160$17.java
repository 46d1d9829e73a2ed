package com.torvelio.azc;

final class Audio506160$17 implements InfoCallback {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160$17(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and year
     * blank. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (audioInfo != null) {
            owner.trackInfoArtist = audioInfo.artist;
            owner.trackInfoAlbum = audioInfo.album;
            owner.trackInfoYear = audioInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }
}
