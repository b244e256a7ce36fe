package lanbenor.nohadev;

/** ICY metadata of a stream. */
final class IcyData
{
    String artist;
    String album;
    String year;
}
