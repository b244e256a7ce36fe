package lanbenor.nohadev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the track-info tasks, so that the activity holds and cancels any of them. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** The artist, album and year tags of the file a retriever was set to; absent ones are null. */
    static IcyData readTags(MediaMetadataRetriever retriever)
    {
        // The retriever must already have its data source set. Each tag the file lacks comes back
        // null, so callers must handle any field being null.
        IcyData tags = new IcyData();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
