package lanbenor.nohadev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset with {@link MediaMetadataRetriever}; closes the descriptor. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor>
{
    AssetInfoTask(MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds)
    {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return fromRetriever(retriever);
            } finally {
                retriever.release();
                afd.close();
            }
        } catch (RuntimeException | IOException e) {
            // setDataSource throws when the file cannot be read.
            return TrackInfo.empty();
        }
    }
}
