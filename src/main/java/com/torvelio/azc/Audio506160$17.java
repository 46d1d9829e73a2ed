package com.torvelio.azc;

final class Audio506160$17 implements TrackTagListener {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160$17(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A missing title tag shows the item's title.
     * The shoutcast field is always cleared.
     */
    @Override
    public final void onTagsLoaded(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.shoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }
}
