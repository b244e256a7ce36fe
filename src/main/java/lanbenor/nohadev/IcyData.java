package lanbenor.nohadev;

/** The artist, album and year tags of a track. */
final class IcyData
{
    /**
     * Any field stays null when the track lacks that tag.
     */
    String artist;
    String album;
    String year;
}
