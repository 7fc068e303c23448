/*
 * Points a MediaMetadataRetriever at one asset descriptor and copies four tags into the inherited
 * fields. Any read failure sets ERROR_UNREADABLE and returns false.
 */
package com.mivorio.dev137436.app216467;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of a bundled asset. execute(assetFileDescriptor).
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public LocalTrackInfoTask(Events events) {
		super(events);
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The try-with-resources closes the descriptor on every path, so the caller gives up
		// ownership of it on execute.
		try (AssetFileDescriptor afd = params[0]) {
			// The offset and length are needed because an asset's descriptor can cover the whole
			// package file, not just this asset.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// A tag the file doesn't carry comes back as null.
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return true;
		} catch (IOException | RuntimeException e) {
			errorReason = ERROR_UNREADABLE;
			return false;
		} finally {
			try {
				// A failure to release is swallowed so it can't replace the result already chosen.
				retriever.release();
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}
}
