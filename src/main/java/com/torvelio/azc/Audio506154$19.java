package com.torvelio.azc;

import android.widget.Toast;

final class Audio506154$19 implements Runnable {
    final Audio506154 owner;
    
    Audio506154$19(Audio506154 self) {
        owner = self;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
