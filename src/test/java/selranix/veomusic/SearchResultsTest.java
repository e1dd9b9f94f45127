/*
 * Sends search intents to SearchResults, as the search box does, once the start screen is up, and
 * follows results into AppDetails. The stub's search page matches titles without regard to case,
 * lists hits in catalogue order and links each hit by its catalogue index. The details tests
 * expect the second hit for 'blue' to carry the id vimeo5. AppDetails looks its video up in the
 * live SearchResults, so every details test first runs a search, and one test checks that the
 * lookup survives a stop and restart.
 */
package selranix.veomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selranix.veomusic.StubbedStart.startVeoMusic;
import static selranix.veomusic.StubbedStart.waitUntil;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

	// Starts the app, then searches as the search box does, and waits for the results.
	private static ActivityController<SearchResults> search(String query) throws Exception {
		// Started first so that the stub server runs and the proxy is set before the search
		// fetches.
		startVeoMusic();
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		final ActivityController<SearchResults> screen = Robolectric.buildActivity(SearchResults.class, intent).setup();
		// An empty query closes the screen without loading anything, so waiting here would only
		// fail after ten seconds.
		if (query.length() > 0)
			waitUntil(() -> screen.get().getListAdapter() != null);
		return screen;
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void queryListsTheMatchingVideosUnderACountedHeader() throws Exception {
		SearchResults results = search("blue").get();
		// Blue Morning and Blue in Green both hold the word blue once case is ignored.
		assertEquals(2, results.getListAdapter().getCount());
		assertEquals("Blue Morning", ((DB.App) results.getListAdapter().getItem(0)).name);
		assertEquals("Blue in Green", ((DB.App) results.getListAdapter().getItem(1)).name);
		assertEquals("2 videos found for 'blue'", shown(results, R.id.description));
	}

	@Test
	public void emptyQueryClosesTheScreen() throws Exception {
		assertTrue(search("").get().isFinishing());
	}

	@Test
	public void homeGoesUpToTheMainScreen() throws Exception {
		SearchResults results = search("blue").get();
		// android.R.id.home is the up arrow's item id; the test expects it to start VeoMusic.
		shadowOf(results).clickMenuItem(android.R.id.home);
		assertEquals(VeoMusic.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clickingAResultShowsItsDetails() throws Exception {
		SearchResults results = search("blue").get();
		shadowOf(results.getListView()).performItemClick(1);
		Intent details = shadowOf(results).getNextStartedActivity();
		assertEquals("vimeo5", details.getStringExtra("appid"));
		AppDetails screen = Robolectric.buildActivity(AppDetails.class, details).setup().get();
		assertEquals("Blue in Green", shown(screen, R.id.name));
		// The search page gives only a link, a title and an image, so the author and description
		// cannot come from the catalogue; the test expects these id-based texts.
		assertEquals("Vimeo: vimeo5", shown(screen, R.id.author));
		assertEquals("Vimeo Video", shown(screen, R.id.description));
	}

	@Test
	public void resultsStillOpenAfterComingBackFromDetails() throws Exception {
		ActivityController<SearchResults> screen = search("blue");
		// Takes the screen through pause, stop, restart, start and resume, as when returning from
		// details; the results must still be there for AppDetails' lookup.
		screen.pause().stop().restart().start().resume();
		shadowOf(screen.get().getListView()).performItemClick(0);
		Intent details = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("Blue Morning", shown(Robolectric.buildActivity(AppDetails.class, details).setup().get(), R.id.name));
	}

	@Test
	public void unknownIdClosesTheDetails() throws Exception {
		// The search runs only so that a search screen with results exists; vimeo99 then matches
		// none of them.
		search("blue");
		Intent details = new Intent().putExtra("appid", "vimeo99");
		AppDetails screen = Robolectric.buildActivity(AppDetails.class, details).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals("No such video", ShadowToast.getTextOfLatestToast());
	}
}
