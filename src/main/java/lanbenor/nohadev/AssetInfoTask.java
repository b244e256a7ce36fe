/*
 * Reads an asset's tags with readTags from MetadataTask, then onPostExecute hands them, or null
 * when reading failed, to the callback.
 */
package lanbenor.nohadev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset with {@link MediaMetadataRetriever}; closes the descriptor. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, IcyData>
{
    private final IcyDataCallback callback;

    AssetInfoTask(IcyDataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected IcyData doInBackground(AssetFileDescriptor... afds)
    {
        // Only the first descriptor is used; any further ones are neither read nor closed.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Offset and length limit reading to the asset's own bytes, since its descriptor
                // can point into a larger file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } finally {
                retriever.release();
                afd.close();
            }
        } catch (RuntimeException | IOException e) {
            // setDataSource throws when the file cannot be read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(IcyData tags)
    {
        // The callback must handle null.
        callback.onIcyData(tags);
    }
}
