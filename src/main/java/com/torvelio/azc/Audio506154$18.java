package com.torvelio.azc;

final class Audio506154$18 implements Runnable {
    final AudioItem item;
    final Audio506154 owner;
    
    Audio506154$18(Audio506154 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoDialogData();
        // Runs right after clearing, before the fields below are filled; dialog 2 is shown last.
        owner.displayDialogInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.growTrackInfoArrays();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
};
