package com.torvelio.azc;

final class Audio506154_TrackTagListener implements TrackTagListener {
    final AudioItem item;
    final Audio506154 owner;
    
    Audio506154_TrackTagListener(Audio506154 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }
    
//    Copies the loaded tags into the dialog fields and shows the track info dialog;
//    a missing title tag shows the item's title
	@Override
    public final void onTagsLoaded(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        // Always empty; a file has no stream figures.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }
}
