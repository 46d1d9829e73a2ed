package com.torvelio.azc;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed without showing dialog 2.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
