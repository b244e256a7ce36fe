package lanbenor.nohadev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset (a file name without a scheme, found in the playlist's
 * asset folder) or the address of a web file or live stream. Parcelable so the activity can keep a
 * pending item across a rotation.
 */
public class AudioItem implements Parcelable {
    /** How a track is played: as a file with a length, or as an endless live stream. */
    public enum StreamType {
        ON_DEMAND,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The track type string "live" gives LIVE, anything else ON_DEMAND. */
        public static StreamType fromString(String type) {
            // equalsIgnoreCase accepts null, so a missing type gives ON_DEMAND.
            return "live".equalsIgnoreCase(type) ? LIVE : ON_DEMAND;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: title, description, uri, stream type, then album,
            // artist, year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /** A placeholder without an address, so it matches no track. */
    public static AudioItem none() {
        // With a null uri, isSameTrack is false against every item, even another none().
        return new AudioItem(null, null, null, StreamType.ON_DEMAND);
    }

    /** Trims the address and drops a trailing '/'; null gives "". */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** True when both items have an address and the normalized addresses match ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.hasUri() && b.hasUri()
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /** An address with a scheme (http://...) is streamed; one without is a bundled asset. */
    public boolean isStream() {
        return hasUri() && uri.contains("://");
    }

    public boolean isAsset() {
        return hasUri() && !isStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field exactly, unlike isSameTrack, which compares only the normalized
        // address; hashCode uses the same fields.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, streamType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // streamType must not be null here; name() on null throws.
        dest.writeString(streamType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }
}
