package com.torvelio.azc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and in the screens' saved instance state, hence
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; parsed from the screens' track types array. */
    public enum Type {
        /** A file in assets/, relative to the playlist's folder when one is set. */
        ASSET("asset"),
        /** A remote file at an http URL; it can be downloaded into the cache. */
        FILE("file"),
        /** A live stream URL. */
        STREAM("stream");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a types array entry ("asset", "file", "stream"), or null for any other. */
        static Type parse(String name) {
            for (Type type : values()) {
                if (type.typeName.equalsIgnoreCase(name != null ? name.trim() : null)) {
                    return type;
                }
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no real one. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameTrack(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** A stream's URL means something to others, so it goes into the shared text. */
    public boolean hasShareableUri() {
        return type == Type.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
