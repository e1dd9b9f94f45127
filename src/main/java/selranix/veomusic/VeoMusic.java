package selranix.veomusic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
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

	public static VeoMusic instance = null;
	// Set by AnVideoView when it queues a download: the download service and the download's id.
	public static DownloadManager dm;
	public static long enqueue;

	private AppListManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((VeoMusicApp) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.veomusic);
		manager = new AppListManager(this);

		ViewGroup pages = (ViewGroup) findViewById(R.id.main_pager);
		((ListView) findViewById(android.R.id.list)).setAdapter(manager.getAvailableAdapter());
		((ListView) pages.getChildAt(1)).setAdapter(manager.getInstalledAdapter());
		((ListView) pages.getChildAt(2)).setAdapter(manager.getCanUpdateAdapter());

		Spinner categories = (Spinner) findViewById(R.id.categorySpinner);
		categories.setAdapter(manager.getCategoriesAdapter());
		categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				manager.setCurrentCategory((String) parent.getItemAtPosition(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int[] labels = { R.string.tab_noninstalled, R.string.tab_installed, R.string.tab_updates };
		for (int i = 0; i < labels.length; i++) {
			final View page = pages.getChildAt(i);
			bar.addTab(bar.newTab().setText(labels[i]).setTabListener(new ActionBar.TabListener() {
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					page.setVisibility(View.VISIBLE);
				}

				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					page.setVisibility(View.GONE);
				}

				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}));
		}

		manager.repopulateListsX();
	}

	// Shows how many videos the updates tab holds in its label.
	public void refreshUpdateTabLabel() {
		getActionBar().getTabAt(2).setText(getString(R.string.tab_updates) + " ("
				+ manager.getCanUpdateAdapter().getCount() + ")");
	}

	// Hides the searching text once the list has been fetched.
	public void hiddensearch() {
		findViewById(R.id.searchX).setVisibility(View.GONE);
	}
}
