/*
 * Resets the shared session and stub server, grants location, feeds one GPS fix and then launches
 * OpeningActivity through Robolectric with a launcher intent. The test drives the main looper by
 * hand until the view with id start is shown, so replies from the stub server can arrive and be
 * handled. It then walks the decor view's tree for its texts and renders it into a bitmap written
 * as PNG.
 */
package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ca.caltedor.meescan.c84095008.R;

/**
 * The start (mvn -B test -Dtest=StartApp): the stub server, a location fix inside the library's
 * area, and the opening screen launched as the launcher would, until its account screen settles.
 * It prints the screen's visible texts and saves a screenshot to target/screens/opening.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Runs first, so that sessions and pickups from earlier tests are cleared before the fix
		// is fed and the activity starts.
		TestSupport.reset();
		TestSupport.allowLocation();
		TestSupport.feedFix(45.5017, -73.5673);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class, launch).setup().get();
		View start = activity.findViewById(R.id.start);
		// At most 300 rounds, each moving the looper clock 100 ms (30 s of app time). If start
		// never shows, the loop ends without failing and whatever is on screen is captured.
		for (int i = 0; i < 300 && !start.isShown(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// This is real time, unlike idleFor, and it gives the server threads time to deliver
			// replies.
			Thread.sleep(10);
		}
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/opening.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks depth first in child order. A view that is not shown is skipped along with its whole
	 * subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
