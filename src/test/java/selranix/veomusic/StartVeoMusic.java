/*
 * Asserts nothing itself, so only StubbedStart's own wait can fail it; it passes whenever the app
 * starts and the updates label fills.
 */
package selranix.veomusic;

import android.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the stub's catalogue (-Dcatalogue=FILE, stubs/catalogue.txt by default) and
 * prints each tab with its videos. Run it with: mvn test -Dtest=StartVeoMusic
 */
@RunWith(RobolectricTestRunner.class)
public class StartVeoMusic {

	@Test
	public void start() throws Exception {
		VeoMusic app = StubbedStart.startVeoMusic();
		ActionBar bar = app.getActionBar();
		ViewGroup pages = (ViewGroup) app.findViewById(R.id.main_pager);
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			System.out.println(bar.getTabAt(tab).getText());
			// Tab 0's list is found by id and the others as direct children of main_pager,
			// matching how VeoMusic wires them.
			ListView list = (ListView) (tab == 0 ? app.findViewById(android.R.id.list) : pages.getChildAt(tab));
			ListAdapter rows = list.getAdapter();
			for (int row = 0; row < rows.getCount(); row++) {
				DB.App video = (DB.App) rows.getItem(row);
				// A row prints as, for example, four spaces, then City Lights | The Night Owls |
				// 3470 downloads.
				System.out.println("    " + video.name + " | " + video.author + " | " + video.downloads + " downloads");
			}
		}
	}
}
