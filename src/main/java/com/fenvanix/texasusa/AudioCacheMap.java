package com.fenvanix.texasusa;

import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache of one cache file: track key (its URL) to cache entry. Safe to use from the
 * service and its worker threads; listeners are called outside the lock.
 */
public class AudioCacheMap {
	/** Told when the map deleted a file it no longer refers to. */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean isSuccess);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/** Cache index files are written one at a time. */
	private static final Object FILE_LOCK = new Object();

	/** The app's own folder on external storage; no permission is needed for it. */
	private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName()
			+ "/files/audio_cache";

	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/** A copy of the entry, or an empty one. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/**
	 * The path of the key's file. The screens pass an entry's fileName, a path in the cache folder,
	 * which is its own path.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : key != null && key.startsWith(getDirectory() + "/") ? key : "";
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
	}

	/** A file in the cache folder named after the key, e.g. "1a2b3c4d_song.mp3". */
	public String generatePath(String key) {
		String name = key.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		String hash = String.format("%08x", key.hashCode());
		return getDirectory() + "/" + (name.length() > 0 ? hash + "_" + name : hash);
	}

	public void setState(String key, CacheItem.CacheState state) {
		if (key == null || state == null) return;
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.state != state;
			item.state = state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	public void setDownloaded(String key, boolean isDownloaded) {
		if (key == null) return;
		boolean changed;
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.downloaded != isDownloaded;
			item.downloaded = isDownloaded;
			state = item.state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	/** A downloaded file at the old path is no longer referred to, so it is deleted. */
	public void setPath(String key, String path) {
		if (key == null) return;
		String oldPath;
		synchronized (this) {
			CacheItem item = obtain(key);
			oldPath = item.downloaded && !item.fileName.equals(path) ? item.fileName : null;
			if (oldPath != null) {
				item.downloaded = false;
			}
			item.fileName = path != null ? path : "";
		}
		deleteOldFile(key, oldPath);
	}

	public synchronized void setProgress(String key, int progress) {
		if (key == null) return;
		obtain(key).progress = progress;
	}

	/**
	 * Takes the other map's entries over this map's: its state, progress and, where it has one,
	 * its file.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) return;
		Map<String, CacheItem> newer = other.snapshot();
		Map<String, String> oldPaths = new HashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
				CacheItem from = entry.getValue();
				CacheItem item = obtain(entry.getKey());
				if (from.state != CacheItem.CacheState.NONE) {
					item.state = from.state;
				}
				item.progress = from.progress;
				if (from.fileName.length() > 0) {
					if (item.downloaded && !item.fileName.equals(from.fileName)) {
						oldPaths.put(entry.getKey(), item.fileName);
					}
					item.fileName = from.fileName;
					item.downloaded = from.downloaded;
				}
			}
		}
		for (Map.Entry<String, String> entry : oldPaths.entrySet()) {
			deleteOldFile(entry.getKey(), entry.getValue());
		}
	}

	/** Writes the map to a cache index file. */
	void save(File file) throws IOException {
		JSONObject entries = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject();
				json.put("state", item.state.name());
				json.put("path", item.fileName);
				json.put("downloaded", item.downloaded);
				json.put("progress", item.progress);
				entries.put(entry.getKey(), json);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = entries.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (FILE_LOCK) {
			AtomicFile atomicFile = new AtomicFile(file);
			FileOutputStream out = atomicFile.startWrite();
			try {
				out.write(bytes);
				atomicFile.finishWrite(out);
			} catch (IOException e) {
				atomicFile.failWrite(out);
				throw e;
			}
		}
	}

	/** Reads a cache index file written by save. */
	static AudioCacheMap load(File file) throws IOException {
		byte[] bytes;
		synchronized (FILE_LOCK) {
			bytes = new AtomicFile(file).readFully();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject entries = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject json = entries.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.state = parseState(json.optString("state"));
				item.fileName = json.optString("path", "");
				item.downloaded = json.optBoolean("downloaded");
				item.progress = json.optInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException e) {
			throw new IOException("Bad cache file " + file.getName(), e);
		}
		return map;
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	private void deleteOldFile(final String key, final String path) {
		if (path == null || path.length() <= 0 || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onComplete(boolean isSuccess) {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(key, path, isSuccess);
				}
			}
		}).execute(path);
	}

	private static CacheItem.CacheState parseState(String name) {
		try {
			return CacheItem.CacheState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return CacheItem.CacheState.NONE;
		}
	}
}
