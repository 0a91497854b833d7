/*
 * Saves one PNG showing the launched activity with its password dialog on top, drawn with
 * Robolectric's native graphics.
 */
package com.welbetec.applock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app here: MainActivity in Robolectric, its window and the password dialog drawn to target/launch.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		// The password dialog has its own window, so it is drawn separately from the activity's.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		// A black fill at alpha 128 of 255 dims the activity behind the dialog.
		canvas.drawARGB(128, 0, 0, 0);
		// Centres the dialog: a window 480 wide and a dialog 400 wide shift it right by (480 -
		// 400) / 2 = 40 pixels.
		canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("App started; its screen: " + new java.io.File("target/launch.png").getAbsolutePath());
	}
}
