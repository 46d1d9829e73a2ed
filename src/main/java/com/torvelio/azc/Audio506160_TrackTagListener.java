package com.torvelio.azc;

final class Audio506160_TrackTagListener implements TrackTagListener {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160_TrackTagListener(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The progress dialog is removed before the track info dialog is shown. A missing title tag
     * shows the item's title. The shoutcast field is always cleared.
     */
    @Override
    public final void onTagsLoaded(String title, String album, String artist, String year) {
        owner.removeDialog(Audio506160.PROGRESS_TRACK_INFO_DIALOG_ID);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(Audio506160.TRACK_INFO_DIALOG_ID);
    }
}
