/*
 * Closes the owning Audio506160's track info progress dialog, then shows a long toast saying the
 * track info could not be read.
 */
package com.torvelio.azc;

import android.widget.Toast;

final class Audio506160_TrackInfoError implements Runnable {
    final Audio506160 owner;

    Audio506160_TrackInfoError(Audio506160 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio506160.PROGRESS_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
