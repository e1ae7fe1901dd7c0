package com.sydetro.avicii;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packaged as an asset, through its AssetFileDescriptor, which it closes. */
final class AssetMetadataTask extends TagReaderTask<AssetFileDescriptor> {

    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset)
            throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
        } finally {
            asset.close();
        }
    }
}
