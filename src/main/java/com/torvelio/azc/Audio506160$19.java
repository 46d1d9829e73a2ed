package com.torvelio.azc;

import android.widget.Toast;

final class Audio506160$19 implements Runnable {
    final Audio506160 owner;

    Audio506160$19(Audio506160 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
