package lanbenor.nohadev;

/** Receives the ICY metadata read from a stream; null when none was found. */
interface IcyDataCallback
{
    void onIcyData(IcyData icyData);
}
