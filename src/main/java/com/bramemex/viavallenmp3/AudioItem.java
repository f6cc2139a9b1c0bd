package com.bramemex.viavallenmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the playlist arrays name it by its type string.
     */
    public enum Source {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live");

        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * An unknown type is a remote file.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                // The match ignores case, so "Asset" gives ASSET. A null type matches nothing and
                // gives REMOTE.
                if (source.type.equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return REMOTE;
        }
    }

    /**
     * empty() returns this one shared instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String path;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String title, String path, String description, Source source) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be saved to the cache.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * True when the path can be played elsewhere: a remote file or stream address.
     */
    public boolean isPlayable() {
        return !isAsset() && path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        return isSameItem(this, other);
    }

    /**
     * Two items are the same track when both exist and have the same path and title.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two items with a null path are never the same, while two null titles do match.
        return a != null && b != null && a.path != null && a.path.equals(b.path)
                && (a.title == null ? b.title == null : a.title.equals(b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(title);
        out.writeString(path);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum name is written, not the type string, so source must not be null.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf takes the name that writeToParcel wrote.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
