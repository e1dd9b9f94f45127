/*
 * A concrete AppListAdapter with no behaviour of its own, so it can be created.
 */
package selranix.veomusic.views;

import android.content.Context;

public class AvailableAppListAdapter extends AppListAdapter {

	public AvailableAppListAdapter(Context context) {
		super(context);
	}
}
