/*
 * Keeps the single dark theme that each screen applies before its views exist.
 */
package selranix.veomusic;

import android.app.Activity;
import android.app.Application;

public class VeoMusicApp extends Application {

	// Gives every screen the same look; called before the activity's super.onCreate.
	public void applyTheme(Activity activity) {
		activity.setTheme(R.style.AppThemeDark);
	}
}
