package lanbenor.nohadev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: fetches a {@link TrackInfo} in the background and hands it to the
 * callback, unless the task was cancelled.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    private final MetadataCallback callback;

    MetadataTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onMetadataResult(info);
    }

    /**
     * Describes the file a retriever was set to, one line each for title, artist, album, year and
     * duration ("m:ss"), skipping missing tags; {@link TrackInfo#empty()} when none is found.
     */
    static TrackInfo fromRetriever(MediaMetadataRetriever retriever)
    {
        StringBuilder description = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR,
                MediaMetadataRetriever.METADATA_KEY_DURATION};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value == null || value.length() == 0)
                continue;
            if (key == MediaMetadataRetriever.METADATA_KEY_DURATION)
                value = TimeFormat.format(Long.parseLong(value));
            if (description.length() > 0)
                description.append(System.getProperty("line.separator"));
            description.append(value);
        }
        return description.length() > 0
                ? new TrackInfo(0, 0, 0, 0, 0, 0, description.toString())
                : TrackInfo.empty();
    }
}
