package com.torvelio.azc;

/** How the audio is played; the screens keep the type read from the preferences. */
public enum PlayerType {
    STREAM
}
