/*
 * Builds the start screen: one AppListManager supplies the adapters for the three pages inside
 * main_pager and for the category spinner, and choosing a category hands its text back to that
 * manager. Each action bar tab shows its own page and hides it again by visibility alone, with no
 * fragments. Clicks on the first page play a video by its id, and clicks on the downloaded page
 * play its detail_sourceURL. onCreate ends with repopulateLists, and the refresh's worker thread
 * later reports back through refreshUpdateTabLabel and hiddensearch.
 */
package selranix.veomusic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

/**
 * The start screen. The action bar's three tabs show the available videos under the category
 * spinner, the downloaded videos and the videos that can be updated, all filled by AppListManager.
 */
public class VeoMusic extends Activity {

	/**
	 * Reassigned by every onCreate, so it names the newest start screen.
	 */
	public static VeoMusic instance = null;
	// Set by AnVideoView when it queues a download: the download service and the download's id.
	public static DownloadManager dm;
	public static long enqueue;

	/**
	 * Menu.FIRST is 1, so this item id is 1, which onOptionsItemSelected compares against.
	 */
	private final static int SEARCH = Menu.FIRST + 0;

	private AppListManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((VeoMusicApp) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.veomusic);
		// Created before any adapter is asked for, since every list and the spinner take theirs
		// from it.
		manager = new AppListManager(this);

		ViewGroup pages = (ViewGroup) findViewById(R.id.main_pager);
		// The first page's list is found by the platform list id, and the other two by their
		// position in main_pager, so the layout must keep that child order.
		ListView available = (ListView) findViewById(android.R.id.list);
		available.setAdapter(manager.getAvailableAdapter());
		available.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DB.App app = (DB.App) parent.getItemAtPosition(position);
				// In the tests this path gives a player that streams the link and offers a
				// download named after the title.
				AnVideoView.start(VeoMusic.this, app.id, app.name, app.meta, false);
			}
		});
		// The downloaded page is child 1 and the updates page child 2; only the first two pages
		// get click listeners, so touching an update row does nothing.
		ListView installed = (ListView) pages.getChildAt(1);
		installed.setAdapter(manager.getInstalledAdapter());
		installed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DB.App app = (DB.App) parent.getItemAtPosition(position);
				// Uses the start without a title; the tests show the player then plays the local
				// file and hides its download button.
				AnVideoView.start(VeoMusic.this, app.detail_sourceURL, app.meta);
			}
		});
		((ListView) pages.getChildAt(2)).setAdapter(manager.getCanUpdateAdapter());

		Spinner categories = (Spinner) findViewById(R.id.categorySpinner);
		categories.setAdapter(manager.getCategoriesAdapter());
		categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's items are Strings; the tests show the first page refilled from the
				// service once the manager is told the new text.
				manager.setCurrentCategory((String) parent.getItemAtPosition(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int[] labels = { R.string.tab_noninstalled, R.string.tab_installed, R.string.tab_updates };
		for (int i = 0; i < labels.length; i++) {
			// Held as a final copy so each listener shows and hides its own page; adding the first
			// tab selects it, which makes page 0 visible.
			final View page = pages.getChildAt(i);
			bar.addTab(bar.newTab().setText(labels[i]).setTabListener(new ActionBar.TabListener() {
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					page.setVisibility(View.VISIBLE);
				}

				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					page.setVisibility(View.GONE);
				}

				// Nothing to do, because the page is already shown.
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}));
		}

		// Runs last, so every adapter and listener is in place before the lists are filled.
		manager.repopulateLists();
	}

	// The same search item as SearchResults has; the search opens SearchResults.
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Added with order 1 and no group; SHOW_AS_ACTION_ALWAYS keeps the icon on the bar rather
		// than in the overflow.
		MenuItem mi = menu.add(Menu.NONE, SEARCH, 1, R.string.menu_search);
		mi.setIcon(android.R.drawable.ic_menu_search);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SEARCH) {
			// Returning true marks the item as handled; other ids go to the platform.
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Shows how many videos the updates tab holds in its label. Posted, as the refresh calls it
	// from its worker thread.
	public void refreshUpdateTabLabel() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Tab 2 is the updates tab added above; with an empty list the label reads, for
				// example, Updates (0), and StubbedStart waits for that closing bracket.
				getActionBar().getTabAt(2).setText(getString(R.string.tab_updates) + " ("
						+ manager.getCanUpdateAdapter().getCount() + ")");
			}
		});
	}

	// Hides the searching text once the list has been fetched; posted like the label above.
	public void hiddensearch() {
		runOnUiThread(new Runnable() {
			public void run() {
				// searchX stays shown while the fetch runs, however long the service takes to
				// answer.
				findViewById(R.id.searchX).setVisibility(View.GONE);
			}
		});
	}
}
