/*
 * Wraps an activity to switch its action bar's up arrow, fetching the action bar afresh on each
 * call; create only stores the activity.
 */
package selranix.veomusic.compat;

import android.app.Activity;

public class ActionBarCompat {

	private final Activity activity;

	private ActionBarCompat(Activity activity) {
		this.activity = activity;
	}

	public static ActionBarCompat create(Activity activity) {
		return new ActionBarCompat(activity);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
	}
}
