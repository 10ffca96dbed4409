/*
 * Starts the app through the shared test base, prints the class name of the activity it lands on
 * and every visible text in that activity's window, then draws the window into a bitmap and writes
 * it out as a PNG. The NATIVE graphics mode makes the drawing produce real pixels rather than an
 * empty image.
 */
package com.synero.report2gov;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app here: starts the stand-in back end and the app's launcher activity, follows it to the
 * main screen, prints the screen's texts and draws its window to target/start.png.
 * Run it with: mvn -q -B test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

	@Test
	public void run() throws Exception {
		Activity screen = startApp();
		View window = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : visibleTexts(window))
			System.out.println("  " + text);
		// The bitmap takes the decor view's laid-out size, so the window must already be measured;
		// a zero width or height would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect; try-with-resources
			// closes the file even if compression throws.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
