/*
 * Checks the start screen against the stub catalogue: the first category's two videos, refilling
 * after a category change, the downloaded tab built from .meta files, the counted updates label,
 * and a service that accepts connections but never answers. Every test starts through
 * StubbedStart, so the server and proxy are shared. Only the last test swaps the proxy port, and
 * it restores the port afterwards.
 */
package selranix.veomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selranix.veomusic.StubbedStart.downloaded;
import static selranix.veomusic.StubbedStart.startVeoMusic;
import static selranix.veomusic.StubbedStart.waitUntil;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VeoMusicTest {

	private static String shown(ListView list, int row, int id) {
		// Builds a fresh row from the adapter instead of reading rows on screen, so it works
		// whether or not the list has been laid out.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void availableTabShowsTheFirstCategoryAndHidesSearching() throws Exception {
		VeoMusic app = startVeoMusic();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("City Lights", shown(list, 1, R.id.name));
		assertEquals("The Night Owls", shown(list, 1, R.id.author));
		assertEquals("3470", shown(list, 1, R.id.downloads));
		assertEquals(View.GONE, app.findViewById(R.id.searchX).getVisibility());
	}

	@Test
	public void choosingJazzRefillsTheAvailableTab() throws Exception {
		VeoMusic app = startVeoMusic();
		final ListView list = (ListView) app.findViewById(android.R.id.list);
		((Spinner) app.findViewById(R.id.categorySpinner)).setSelection(6);
		// Position 6 of the spinner is the jazz category; the new list arrives off the main
		// thread, so the test waits until both its size and its first name have changed.
		waitUntil(() -> list.getAdapter().getCount() == 2 && "Blue in Green".equals(shown(list, 0, R.id.name)));
		assertEquals("Late Night Sax", shown(list, 1, R.id.name));
	}

	@Test
	public void downloadedTabListsOnlyVideosWithMeta() throws Exception {
		downloaded("a", "<item><title>a</title><description>Rain</description><downloads>12</downloads><author>Jo Lee</author>");
		// b.mp4 has no .meta file, so the tab leaves it out and lists only a.
		downloaded("b", null);
		VeoMusic app = startVeoMusic();
		app.getActionBar().setSelectedNavigationItem(1);
		ListView list = (ListView) ((ViewGroup) app.findViewById(R.id.main_pager)).getChildAt(1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("a", shown(list, 0, R.id.name));
		assertEquals("Jo Lee", shown(list, 0, R.id.author));
	}

	@Test
	public void updatesTabLabelShowsItsCount() throws Exception {
		VeoMusic app = startVeoMusic();
		// The catalogue run here yields no video to update, so the count reads 0.
		assertEquals("Updates (0)", app.getActionBar().getTabAt(2).getText());
	}

	@Test
	public void serviceThatDoesNotAnswerLeavesTheScreenResponsive() throws Exception {
		startVeoMusic();
		String stubPort = System.getProperty("http.proxyPort");
		// A loopback socket with a backlog of 1 that is never read: connections complete, but no
		// reply ever comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			long started = System.nanoTime();
			// Built without a launcher intent, it fetches through the silent port just set.
			final VeoMusic app = Robolectric.buildActivity(VeoMusic.class).setup().get();
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// Ten idles with 20 ms sleeps must return within five seconds, so the fetch must not
			// block the main looper.
			assertTrue(System.nanoTime() - started < 5_000_000_000L);
			assertEquals(View.VISIBLE, app.findViewById(R.id.searchX).getVisibility());
			// Accepting and closing the waiting connection ends the fetch without data, after
			// which searchX must still be hidden.
			silent.accept().close();
			silent.close();
			waitUntil(() -> app.findViewById(R.id.searchX).getVisibility() == View.GONE);
		} finally {
			// Restored so that later tests in this JVM reach the stub again.
			System.setProperty("http.proxyPort", stubPort);
		}
	}
}
