package com.sydetro.avicii;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track packaged as an asset, through its AssetFileDescriptor. */
final class AssetMetadataTask extends TagReaderTask<AssetFileDescriptor> {

    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
    }
}
