/*
 * Holds one track's fields as public mutable fields, with helpers that tell web addresses,
 * cacheable files and assets apart, compare tracks by kind, URL and title, and write and read the
 * fields through Parcel. artist, album and year are not in the constructor and are set afterwards.
 */
package com.bradavik.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so it can travel in saved state and in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in lower case by the *_track_types arrays.
     */
    public enum Source {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the web, which the download cache can keep. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** An RSS podcast document whose items become tracks when the playlist is expanded. */
        FEED;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Trims and uppercases with Locale.US, so the match does not depend on the device
         * language: " remote " gives REMOTE, and an unknown name throws IllegalArgumentException
         * from valueOf.
         */
        static Source of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String url;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared item that stands for "no track"; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the URL is a web address, which can be shared.
     */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only web files can be downloaded to the cache; assets and live streams cannot.
     */
    public boolean canCache() {
        // A REMOTE track whose URL is not http or https is not cached.
        return source == Source.REMOTE && hasUrl();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Same kind, URL and title.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal; artist, album, year and description are not
        // compared.
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same instance; otherwise a must be non-null, and matches
        // handles a null b.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR.
        out.writeString(title);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the description is read before the source
            // name, in the order they were written.
            AudioItem item = new AudioItem(title, url, in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
