/*
 * Holds one playlist: its metadata, a track list fixed when it is built, and a current index that
 * next() and previous() move according to the shuffle and repeat modes. PlaylistExpander builds
 * instances either straight from resource arrays or by fetching each PLS or M3U playlist file and
 * adding the streams it lists. Its volatile flags let another thread cancel or poll a running
 * expansion. PlaylistLoader saves a playlist, with its current index and a timestamp, as JSON in a
 * private app file and reads it back, keeping its progress in a state field that other threads can
 * poll.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that move it.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's request, or the end of the track. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

	/**
	 * Shared by all playlists and created on first use by prepare(); next() calls prepare() itself
	 * before it shuffles.
	 */
	private static Random random;

	public String id;
	public String title;
	/** The asset folder that asset tracks are relative to. */
	public String folder;
	public String description;
	public String author;
	public String category;
	public String imageUrl;
	/** The station's web page. */
	public String homepage;
	public String ownerClassName;
	public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state when this playlist was last synchronised with the service. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Never reassigned; the expander and the loader each pass in a list built for this playlist.
	 */
	private final List<AudioItem> items;
	/**
	 * Stays -1 until a valid index is set or next() picks one; setCurrentIndex ignores
	 * out-of-range values.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// An id with a slash after its first character yields a folder; for example,
		// "radio/texas.pls" gives "radio". An id that has no slash, or only a leading one, leaves
		// folder null.
		if (id != null && id.indexOf('/') > 0) {
			folder = id.substring(0, id.lastIndexOf('/'));
		}
	}

	/** Makes ready the random order used for shuffling. */
	public static void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether any track of the resource arrays is a playlist file that expands into streams. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Pairs are read only up to the shorter array, so a type with no matching file entry is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST_FILE) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check stops the "no current track" value from matching itself.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The cache key of a track: its address. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares tracks with AudioItem.areSame, so with duplicates the first match wins.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		// A null uri finds nothing; addresses are compared as exact strings.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same instance, or one with the same id. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		// Two playlists with null ids match only when they are the same instance.
		return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
	}

	/** Moves to the previous track; before the first, wraps only when repeating all tracks. */
	public void previous() {
		// At index 0, or with no current track (-1), the index stays where it is unless all tracks
		// repeat.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	/**
	 * Moves to the next track and returns whether there is one to play. At the end of a track,
	 * repeating one track stays on it; past the last track only repeating all tracks goes on.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only the end of a track repeats it; a MANUAL next still moves on, and with no current
		// track there is nothing to repeat.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With two or more tracks, shuffling always returns true, whatever the repeat mode; a
		// single track falls through to the sequential rules.
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			prepare();
			// Draws from the size-1 other positions and shifts those at or past the current one up
			// by one, so the same track never plays twice in a row. For example, with 4 tracks and
			// currentIndex 1, draws 0, 1 and 2 give 0, 2 and 3.
			int index = random.nextInt(items.size() - 1);
			currentIndex = index >= currentIndex ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// Past the last track (for example, index 4 of 5), only ALL_TRACKS wraps to 0; otherwise
		// the index stays put and false is returned.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the resource arrays (the screen) or from the arrays with each playlist
	 * file fetched and expanded into its streams (the PlaylistManager).
	 */
	public static class PlaylistExpander {
		public String path;
		public String title;
		public String ownerClassName;
		public String description;
		public String author;
		public String category;
		public String imageUrl;
		public String homepage;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that running loops see a cancel() made from another thread, and the status
		 * getters see current values.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/**
		 * Records the creating screen's class name for build() to copy; path and title stay null.
		 */
		public PlaylistExpander(Context owner) {
			this.ownerClassName = owner.getClass().getName();
		}

		/** Adds the tracks of the resource arrays as they are, without fetching anything. */
		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			String[] fileList = res.getStringArray(files);
			String[] titleList = res.getStringArray(titles);
			String[] descriptionList = res.getStringArray(descriptions);
			String[] typeList = res.getStringArray(types);
			// Every file gets a track; shorter parallel arrays give empty strings through entry(),
			// and playlist files are added without being expanded.
			for (int i = 0; i < fileList.length; i++) {
				items.add(new AudioItem(fileList[i], entry(titleList, i), entry(descriptionList, i),
						AudioItem.Type.fromName(entry(typeList, i))));
			}
			return this;
		}

		/** Adds the tracks, fetching each playlist file and adding the streams it lists instead. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Fetches each playlist file over the network as it goes, so it blocks and must run
			// off the main thread; started and running let other threads poll it.
			started = true;
			running = true;
			try {
				// The loop stops at the first failure or cancel and keeps the tracks added so far,
				// although build() then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
					if (type != AudioItem.Type.PLAYLIST_FILE) {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
						continue;
					}
					try {
						addPlaylistFile(files[i], entry(titles, i), entry(descriptions, i));
					} catch (IOException e) {
						// A playlist file that can't be fetched fails the expansion.
						e.printStackTrace();
						failed = true;
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private static String entry(String[] list, int index) {
			// Turns a missing or too-short parallel array into an empty string instead of an
			// exception.
			return list != null && index < list.length ? list[index] : "";
		}

		/** Reads a PLS or M3U playlist and adds a track for each entry. */
		private void addPlaylistFile(String url, String title, String description) throws IOException {
			// Connecting and each read time out after 10 s.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			List<String> urls = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
					StandardCharsets.UTF_8))) {
				String name = null;
				// cancel() stops the reading at the next line, and the entries read so far are
				// still added.
				for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
					line = line.trim();
					String lower = line.toLowerCase();
					// A PLS "FileN=<url>" line adds a track, whose name a later "TitleN=" line may
					// fill in.
					if (lower.startsWith("file") && line.indexOf('=') > 0) {
						urls.add(line.substring(line.indexOf('=') + 1).trim());
						names.add(null);
					} else if (lower.startsWith("title") && line.indexOf('=') > 0 && !urls.isEmpty()) {
						names.set(urls.size() - 1, line.substring(line.indexOf('=') + 1).trim());
					} else if (lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
						name = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& !line.matches("[A-Za-z]+\\d*=.*")) {
						// Any other non-blank line that is not a comment, a section header or a
						// key=value pair is taken as an M3U URL, and the pending #EXTINF name is
						// used for it once.
						urls.add(line);
						names.add(name);
						name = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			// Entries without a name take the title of the playlist-file track, and all of them
			// share its description.
			for (int i = 0; i < urls.size(); i++) {
				String entryTitle = names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : title;
				items.add(new AudioItem(urls.get(i), entryTitle, description, streamType(urls.get(i))));
			}
		}

		/** An entry that names an audio file is a remote file; any other is a live stream. */
		private static AudioItem.Type streamType(String url) {
			// Only URLs ending in one of these extensions, in any case, are remote files; anything
			// after the extension, such as a query string, makes the URL a live stream.
			return url.toLowerCase().matches(".*\\.(mp3|m4a|aac|ogg|wav)$") ? AudioItem.Type.REMOTE_FILE
					: AudioItem.Type.LIVE_STREAM;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// True only until expand() starts, and only while not cancelled; an expander used only
			// with withResources stays pending.
			return !started && !cancelled;
		}

		/** The playlist, or null when cancelled, or when an expansion failed or found no tracks. */
		public Playlist build() {
			// An expander that never ran expand() may build an empty playlist, but an expansion
			// that found no tracks gives null.
			if (cancelled || failed || (started && items.isEmpty())) {
				return null;
			}
			// The items are copied, so tracks added to the expander later don't reach the
			// playlist.
			Playlist playlist = new Playlist(path, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.homepage = homepage;
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}
	}

	/** Saves a playlist to a file of the app and reads it back. */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that another thread can poll the state or set CANCELLED, which load() checks
		 * between reads.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file read was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void save(Context context, String file) throws IOException {
			state = LoaderState.WRITING;
			// MODE_PRIVATE replaces any earlier content of the app's private file.
			try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				// The save time is stored for load() to read back into timestamp.
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("owner", playlist.ownerClassName);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("imageUrl", playlist.imageUrl);
				json.put("homepage", playlist.homepage);
				// Of the playback state, only the index is saved; the repeat, shuffle and load
				// modes are not stored, so a loaded playlist has their defaults.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// Each track keeps its type by enum name, which load() turns back with
					// valueOf.
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				json.put("items", items);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				// The state becomes DONE only after the whole JSON has been written.
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// JSON errors are rethrown as IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String file) throws IOException {
			state = LoaderState.READING;
			try (InputStream in = context.openFileInput(file)) {
				StringBuilder text = new StringBuilder();
				byte[] buffer = new byte[8192];
				// Reads 8 KB at a time and stops early if another thread sets the state to
				// CANCELLED.
				for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
					text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
				// A cancelled read returns, leaving the playlist as it was and the state
				// CANCELLED.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				JSONArray list = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					// uri and type are required; a missing title or description becomes an empty
					// string.
					items.add(new AudioItem(item.getString("uri"), item.optString("title"),
							item.optString("description"), AudioItem.Type.valueOf(item.getString("type"))));
				}
				// Metadata missing from the file becomes null rather than optString's default
				// empty string.
				playlist = new Playlist(json.optString("id", null), items);
				playlist.title = json.optString("title", null);
				playlist.ownerClassName = json.optString("owner", null);
				playlist.description = json.optString("description", null);
				playlist.author = json.optString("author", null);
				playlist.category = json.optString("category", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.homepage = json.optString("homepage", null);
				// setCurrentIndex drops a saved index that doesn't fit the tracks read, leaving
				// -1.
				playlist.setCurrentIndex(json.optInt("currentIndex", -1));
				// timestamp is required; a file without it fails the load even though the playlist
				// has already been built.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist that was read, or null. */
		public Playlist getPlaylist(Context context) {
			// The context is not used.
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.READING;
		}

		public boolean isSaving() {
			return state == LoaderState.WRITING;
		}

		/** Reading or writing. */
		public boolean isRunning() {
			// DONE, FAILED and CANCELLED all count as not running.
			return state == LoaderState.READING || state == LoaderState.WRITING;
		}

		/** Not yet reading or writing. */
		public boolean isPending() {
			return state == LoaderState.IDLE;
		}
	}
}
