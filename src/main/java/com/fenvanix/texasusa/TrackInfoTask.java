/*
 * Subclasses compute a result in doInBackground, and onPostExecute picks the delivery by testing
 * the listener's type in order: Listener first, then TrackInfoCallback, then
 * StreamInfoTask.ResultListener. A listener implementing more than one of these gets only the
 * first match. readTags and tag are the shared tag reader, and tagsTo adapts a four-argument
 * Callback to TrackInfoCallback.
 */
package com.fenvanix.texasusa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track-info fetchers. doInBackground returns a StreamInfo or TrackInfo, or on failure
 * an Integer error code (stream) or null (tags); onPostExecute hands it to the listener in its
 * own shape. Nothing is delivered after cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
	public interface Listener {
		void onTrackInfo(StreamInfo info);
	}

	/**
	 * Kept as Object so one base class can serve all three listener shapes; a null listener means
	 * nothing is delivered.
	 */
	private final Object listener;
	// the source being read, for StreamInfoTask.ResultListener.onError
	String source;

	TrackInfoTask(Object listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result) {
		// After cancel, or with no listener, the result is dropped without any callback.
		if (isCancelled() || listener == null) {
			return;
		}
		if (listener instanceof Listener) {
			((Listener) listener).onTrackInfo(result instanceof StreamInfo ? (StreamInfo) result : StreamInfo.empty());
		} else if (listener instanceof TrackInfoCallback) {
			((TrackInfoCallback) listener).onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
		} else if (listener instanceof StreamInfoTask.ResultListener) {
			StreamInfoTask.ResultListener l = (StreamInfoTask.ResultListener) listener;
			if (result instanceof StreamInfo) {
				l.onResult((StreamInfo) result);
			} else {
				// A non-Integer failure, such as null, is reported as ERROR_BAD_PAGE so that
				// onError always gets a code.
				l.onError(source, result instanceof Integer ? (Integer) result : StreamInfoTask.ERROR_BAD_PAGE);
			}
		}
	}

	/** Reads the tags of an AssetFileDescriptor or a URL; null when that fails */
	static TrackInfo readTags(Object source) {
		// Takes ownership of an AssetFileDescriptor source: the finally block closes it along with
		// the retriever, so the caller must not use it afterwards.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor fd = (AssetFileDescriptor) source;
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				// Any source that is not a descriptor is cast to String and opened as a URL with
				// no extra request headers; a source of another type throws ClassCastException,
				// which is caught, giving null.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// When there is no year tag, the date tag is tried: "20080101T000000.000Z" gives
			// "2008", while a date not starting with four digits is kept whole.
			if (info.year.length() == 0) {
				// a date such as 20080101T000000.000Z gives its year
				String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
				info.year = date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
			}
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Cleanup failures are swallowed so they never replace the tags already returned or
			// the null already chosen.
			try {
				retriever.release();
				if (source instanceof AssetFileDescriptor) {
					((AssetFileDescriptor) source).close();
				}
			} catch (IOException | RuntimeException e) {
				// nothing left to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", and present tags are trimmed.
		return value != null ? value.trim() : "";
	}

	/** Gets a file's tags one by one; all null when they could not be read. */
	public interface Callback {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/** The TrackInfoCallback that hands its tags on to a Callback. */
	static TrackInfoCallback tagsTo(final Callback callback) {
		return new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				if (info != null) {
					callback.onTrackInfo(info.title, info.album, info.artist, info.year);
				} else {
					callback.onTrackInfo(null, null, null, null);
				}
			}
		};
	}
}
