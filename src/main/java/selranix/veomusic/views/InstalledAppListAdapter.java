/*
 * A concrete AppListAdapter with no added behaviour, used as its own type.
 */
package selranix.veomusic.views;

import android.content.Context;

public class InstalledAppListAdapter extends AppListAdapter {

	public InstalledAppListAdapter(Context context) {
		super(context);
	}
}
