package com.torvelio.azc;

/**
 * Opens the same info dialog as InfoDialogCallback but without track details. Only the title and
 * location are filled, and the other fields are emptied.
 */
final class TrackInfoRunnable
        implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity paramAppSettings, AudioItem paramAudioItem)
    {
        this.activity = paramAppSettings;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        AudioplayerActivity.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
