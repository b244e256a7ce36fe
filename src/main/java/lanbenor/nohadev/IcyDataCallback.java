package lanbenor.nohadev;

/** Receives the tags read from a track; null when the track could not be read. */
interface IcyDataCallback
{
    /**
     * Implementations must accept null, which stands for an unreadable track.
     */
    void onIcyData(IcyData icyData);
}
