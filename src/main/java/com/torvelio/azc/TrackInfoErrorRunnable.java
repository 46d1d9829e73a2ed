package com.torvelio.azc;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final AudioplayerActivity activity;

    TrackInfoErrorRunnable(AudioplayerActivity paramAppSettings) {
        this.activity = paramAppSettings;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
