package com.torvelio.azc;

final class Audio506154$17 implements InfoCallback {
    final AudioItem item;
    final Audio506154 owner;
    
    Audio506154$17(Audio506154 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }
    
//    Copies the loaded track info into the dialog fields and shows the track info dialog;
//    a null trackInfo leaves the artist, album and year empty
	@Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
        owner.removeDialog(3);
        owner.clearTrackInfoDialogData();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
             owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always empty; TrackInfo supplies no value for this field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after every field is set and before the dialog is built from them.
        owner.growTrackInfoArrays();
        owner.showingTrackInfo = true;
        owner.displayDialogInfo();
        owner.showDialog(2);
    }
};
