package com.torvelio.azc;

final class InfoDialogCallback
        implements InfoCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;

    InfoDialogCallback(AudioplayerActivity paramAppSettings, AudioItem paramAudioItem)
    {
        this.activity = paramAppSettings;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.activity);
        // All info fields and trackInfoReady are set before showDialog(2), so the dialog reads
        // filled values.
        this.activity.showDialog(2);
    }
}
