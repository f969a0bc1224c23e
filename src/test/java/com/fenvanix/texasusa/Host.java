package com.fenvanix.texasusa;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric: opens activities as Android would.
 */
public class Host {
	static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
