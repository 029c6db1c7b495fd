/*
 * Carries one track's texts, its uri and how it is played. The helpers turn the TrackType into the
 * player's choices: open from the assets, allow a download, allow sharing. Tracks are compared by
 * uri. artist, album and year start as null and are filled later. All seven fields cross a Parcel
 * in a fixed order.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset file name inside the playlist's folder, the URL of
 * a remote file or the URL of a live stream, as its track type says. Parcelable so it can travel
 * in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the screens' _track_types arrays. The names are stored in the playlist files
     * and read back with valueOf.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a server; it may be downloaded to the cache. */
        REMOTE_FILE,
        /** A live stream on a server. */
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType playbackType;

    /**
     * Package-private; artist, album and year stay null until something sets them.
     */
    AudioItem(String uri, String title, String description, TrackType playbackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playbackType = playbackType;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        // Its empty uri makes isSameAs false against every item, including another empty()
        // instance.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return playbackType == TrackType.ASSET;
    }

    /** The asset's path: the uri inside folder (Playlist.folder), or the uri alone without one. */
    String assetPath(String folder) {
        // For example, folder "kajian" and uri "a.mp3" give "kajian/a.mp3", while a null or empty
        // folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        return playbackType == TrackType.REMOTE_FILE;
    }

    /** Anything outside the app has a uri worth passing on. */
    public boolean isShareable() {
        return playbackType != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // An item with a null or empty uri never matches anything, not even itself.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // The identity check makes two nulls, or one object compared with itself, the same track;
        // otherwise equal non-empty uris decide.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by name, so playbackType must not be null here; createFromParcel reads
        // it back with valueOf.
        out.writeString(playbackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel wrote. Java evaluates constructor arguments
            // left to right, which keeps uri, title and description in their places.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
