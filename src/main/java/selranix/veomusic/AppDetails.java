/*
 * Finds the chosen video by a linear search over the adapter that SearchResults.instance still
 * holds, fills the details layout from it, and wires the play button to AnVideoView.start with its
 * id, name, meta and false. An id that matches nothing, a null id, or no search screen at all
 * gives a toast and closes the screen instead.
 */
package selranix.veomusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one search result, the video whose id comes as the "appid" extra, with a button that
 * plays it.
 */
public class AppDetails extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((VeoMusicApp) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		final DB.App app = findApp(getIntent().getStringExtra("appid"));
		if (app == null) {
			Toast.makeText(this, R.string.no_such_app, Toast.LENGTH_LONG).show();
			finish();
			// The layout is never set on this path, so without the return every findViewById below
			// would give null.
			return;
		}
		setContentView(R.layout.appdetails);
		((TextView) findViewById(R.id.name)).setText(app.name);
		((TextView) findViewById(R.id.author)).setText(app.author);
		((TextView) findViewById(R.id.description)).setText(app.detail_description);
		findViewById(R.id.buttonplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnVideoView.start(AppDetails.this, app.id, app.name, app.meta, false);
			}
		});
	}

	// The search result with that id, or null when the search screen holds none.
	private static DB.App findApp(String appid) {
		SearchResults search = SearchResults.instance;
		if (search == null || search.getApplistAdapter() == null)
			return null;
		for (DB.App app : search.getApplistAdapter()) {
			if (app.id.equals(appid))
				return app;
		}
		return null;
	}
}
