/*
 * Counts the pending CANCELs for each key, so two CANCELs for one key keep it marked until the
 * worker has reached both.
 */
package com.fenvanix.texasusa;

import java.util.HashMap;
import java.util.Map;

/**
 * The cancel requests an IntentService has been sent, by name. A CANCEL is marked when it
 * arrives (onStartCommand) and unmarked when the worker reaches it in the queue, so it cancels
 * exactly the requests queued before it.
 */
class CancelMarks {
	/**
	 * Maps a key to the number of CANCELs sent but not yet reached; a key is removed rather than
	 * kept at zero.
	 */
	private final Map<String, Integer> marks = new HashMap<>();

	synchronized void add(String name) {
		Integer count = marks.get(name);
		marks.put(name, count == null ? 1 : count + 1);
	}

	synchronized void remove(String name) {
		Integer count = marks.get(name);
		// Removing a key that isn't marked does nothing, so no count ever drops below one.
		if (count == null || count <= 1) {
			marks.remove(name);
		} else {
			marks.put(name, count - 1);
		}
	}

	synchronized boolean has(String name) {
		return name != null && marks.containsKey(name);
	}
}
