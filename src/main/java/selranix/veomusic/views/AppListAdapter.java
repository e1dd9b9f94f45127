/*
 * Keeps the videos in an in-memory list in insertion order and draws row i from item i. The three
 * subclasses add nothing but their own type, which keeps the three lists apart.
 */
package selranix.veomusic.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selranix.veomusic.DB;
import selranix.veomusic.R;

/**
 * A list of videos, one row each with its title, author and downloads. Callers notify the list
 * themselves after adding or clearing.
 */
public abstract class AppListAdapter extends BaseAdapter {

	private final List<DB.App> items = new ArrayList<DB.App>();
	private final Context mContext;

	public AppListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(DB.App app) {
		items.add(app);
	}

	public void clear() {
		items.clear();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the list is cleared and refilled.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already holds all three text views; only their text is replaced.
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.applistitem, parent, false);
		// In the tests, row 1 of the first page reads City Lights, The Night Owls and 3470, with
		// downloads shown as decimal text.
		DB.App app = items.get(position);
		((TextView) row.findViewById(R.id.name)).setText(app.name);
		((TextView) row.findViewById(R.id.author)).setText(app.author);
		((TextView) row.findViewById(R.id.downloads)).setText(String.valueOf(app.downloads));
		return row;
	}
}
