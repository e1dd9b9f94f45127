/*
 * Gives the tests a shared start. The first call starts the stub server and sets the proxy
 * properties, which then hold for the whole JVM. Every call builds a fresh VeoMusic and runs the
 * main looper until the refresh has finished. downloaded puts files in place for the downloaded
 * tab, and waitUntil polls any condition for up to ten seconds.
 */
package selranix.veomusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import webstub.WebServicesStub;

/** Starts the web services stub once, then VeoMusic as the launcher starts it. */
final class StubbedStart {

	private static HttpServer stub;

	static VeoMusic startVeoMusic() throws Exception {
		// The server is kept in a static, so later calls reuse it and its port; the catalogue path
		// comes from -Dcatalogue, relative to the working directory.
		if (stub == null)
			stub = WebServicesStub.startAsProxy(Paths.get(System.getProperty("catalogue", "stubs/catalogue.txt")));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final VeoMusic app = Robolectric.buildActivity(VeoMusic.class, launcher).setup().get();
		// The refresh ends by setting the updates tab's label to its count.
		waitUntil(() -> app.getActionBar().getTabAt(2).getText().toString().endsWith(")"));
		return app;
	}

	/** Puts NAME.mp4, and NAME.meta when meta is given, in the VeoMusic folder; returns the video. */
	static File downloaded(String name, String meta) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "VeoMusic");
		folder.mkdirs();
		if (meta != null)
			Files.writeString(new File(folder, name + ".meta").toPath(), meta);
		return Files.writeString(new File(folder, name + ".mp4").toPath(), "video").toFile();
	}

	/** Runs the main looper until done holds; fails after ten seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give the ten seconds, plus the time idle takes; idle runs
		// posted tasks such as the label update and the hiding of searchX.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
