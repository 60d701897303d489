/*
 * Value type for one playlist track, compared by type and uri and sent between components as a
 * Parcelable. Title, description, uri and type are fixed when the item is built. Artist, album,
 * year and duration can be filled in later, and fileName is derived from uri in the constructor.
 */
package com.mivebex.hifd.quran;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is relative to the playlist folder; the other
 * kinds hold a full address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track_types array names (in lower case there).
     */
    public enum TrackType {
        /** a file under the playlist's asset folder */
        ASSET,
        /** a remote file, which can be downloaded into the cache */
        REMOTE,
        /** a live stream */
        STREAM,
        /** a remote M3U playlist, replaced by its tracks when the playlist is expanded */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // The name is trimmed and put in upper case in the US locale, so " Remote " gives
            // REMOTE. An unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Every call to empty() gets this one instance, so its mutable fields are shared by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String title;
    public final String description;
    public String artist;
    public String album;
    public String year;
    public final String uri;
    public final TrackType type;
    /** the last segment of the uri */
    public final String fileName;
    /** milliseconds, 0 when unknown */
    public int duration;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        // A uri ending in /quran/001.mp3 gives 001.mp3. A null uri gives an empty name.
        this.fileName = (uri == null) ? "" : Uri.parse(uri).getLastPathSegment();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but one null against an item does not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Title and description are ignored, so one uri under two titles counts as the same track.
        return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * An asset's address means nothing outside the app, so only remote addresses are shared.
     */
    public boolean hasShareableUri() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields must be written in the same order that createFromParcel reads them. fileName
        // is not written because the constructor derives it again from uri.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three reads give title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
