package com.torvelio.azc;

/**
 * Forwards loaded metadata to the activity for the item it was created with.
 */
final class ItemMetadataCallback
        implements MetadataTask.LoadCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemMetadataCallback(AudioplayerActivity paramAppSettings, AudioItem paramAudioItem)
    {
        this.activity = paramAppSettings;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        AudioplayerActivity.access$3300(this.activity, this.item, metadata);
    }

    @Override
    public final void onMetadataFailed(String url, int paramInt)
    {
        // Only codes -3 and -1 record the URL in failedStreamUrl. Every other failure code is
        // ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.activity.failedStreamUrl = url;
        }
    }
}
