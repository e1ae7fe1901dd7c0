/*
 * Holds one playlist track, sorts it as remote, asset or downloadable by the scheme of its uri,
 * and compares tracks by uri alone. It travels between components as a Parcelable: writeToParcel
 * puts seven strings in a fixed order, which createFromParcel reads back in the same order, with
 * the type carried as its enum name.
 */
package com.sydetro.avicii;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an http URL or an asset file name relative to the playlist's
 * audio folder; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /** The track types of the resource arrays: file, live and playlist. */
    public enum Type {
        FILE, LIVE, PLAYLIST;

        /** Reads a track type as the resource arrays spell it ("file", "live", "playlist"). */
        static Type of(String name) {
            // Upper-casing with Locale.ROOT keeps "file" mapping to FILE under any default locale.
            // An unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no item: its uri is null. */
    public static AudioItem none() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same. A null and a non-null never do, and
        // two items whose uris are both null never match, because isSameAs requires a uri.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote track with an end; live streams are never downloaded. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Packaged in the APK's assets: a name without a scheme. */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These writes must stay in the order that createFromParcel reads them.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and filled in last, because it is the last value written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
