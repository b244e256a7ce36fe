package lanbenor.nohadev;

/** Receives the result of a {@link MetadataTask} on the main thread. */
interface MetadataCallback
{
    void onMetadataResult(TrackInfo info);
}
