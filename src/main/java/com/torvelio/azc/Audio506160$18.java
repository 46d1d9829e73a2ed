package com.torvelio.azc;

final class Audio506160$18 implements Runnable {
    final Audio506160 owner;
    final AudioItem item;

    Audio506160$18(Audio506160 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.resetTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
