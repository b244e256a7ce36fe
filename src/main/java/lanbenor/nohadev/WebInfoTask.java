package lanbenor.nohadev;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a web audio file with {@link MediaMetadataRetriever}. */
final class WebInfoTask extends MetadataTask<String, IcyData>
{
    private final IcyDataCallback callback;

    WebInfoTask(IcyDataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected IcyData doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The header map selects the network form of setDataSource.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                return readTags(retriever);
            } finally {
                // Released even when reading the tags throws.
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // setDataSource throws when the address cannot be read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(IcyData tags)
    {
        // A null tags reaches the callback unchanged.
        callback.onIcyData(tags);
    }
}
