/*
 * A Robolectric test that renders one screen of the app headlessly. It boots through Host, builds
 * MainActivity and, when the "screen" system property is set, opens that activity class from the
 * launcher through Host. It then idles the main looper, prints the visible texts by walking the
 * decor view and draws the decor into target/screen.png.
 */
package com.fenvanix.texasusa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens the launcher (or, with -Dscreen=Radio1109NN, that screen from
 * it), prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.boot();
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no "screen" property the launcher itself is captured; otherwise the property is
		// taken as a class name in the app's package.
		String screen = System.getProperty("screen", "");
		if (screen.length() > 0) {
			Intent open = new Intent().setClassName(shown, "com.fenvanix.texasusa." + screen);
			shown = Host.open(open);
			Host.await(() -> false);
		}
		// Runs pending main-thread work so the layout and text are settled before anything is read
		// or drawn.
		ShadowLooper.idleMainLooper();
		View decor = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getTitle());
		print(decor);
		// The bitmap takes the decor's laid-out size, and the target folder must already exist for
		// the PNG to be written.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Walks depth-first in child order, skipping a view that is not VISIBLE together with its
	 * whole subtree, and prints each non-empty TextView text indented by two spaces.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
