/*
 * A concrete AppListAdapter that changes nothing, only giving the list its type.
 */
package selranix.veomusic.views;

import android.content.Context;

public class CanUpdateAppListAdapter extends AppListAdapter {

	public CanUpdateAppListAdapter(Context context) {
		super(context);
	}
}
