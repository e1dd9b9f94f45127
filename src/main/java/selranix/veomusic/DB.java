/*
 * Gives the rest of the app three things: the fixed list of browse categories, access to one
 * shared instance guarded by a single-permit semaphore, and the App record that holds each video's
 * details. A caller pairs getDB with releaseDB around any use of the shared instance. The category
 * names matter to AppListManager, which picks a server query by looking for substrings in them.
 */
package selranix.veomusic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import selranix.veomusic.compat.ContextCompat;

/**
 * Its methods and constants are static; an instance holds the SQLite handle, a context and a date
 * formatter.
 */
public class DB {
	
	
	/**
	 * One fair permit. getDB returns with the permit held, so a second call blocks until the
	 * first caller hands it back with releaseDB. If interrupted while waiting, it returns null and
	 * holds nothing.
	 */
	private static Semaphore dbSync = new Semaphore(1, true);
	static DB dbInstance = null;

	static DB getDB() {
		DB db = null;
		try {
			dbSync.acquire();
			db = dbInstance;

		} catch (InterruptedException e) {
			db = null;
		}

		return db;
	}

	/**
	 * Gives back the permit that a successful getDB took. A caller that skips this leaves every
	 * later getDB blocked.
	 */
	static void releaseDB() {
		dbSync.release();
	}
	
	public final static int SYNC_OFF = 0;
	public final static int SYNC_NORMAL = 1;
	public final static int SYNC_FULL = 2;
	
	
	private static final String DATABASE_NAME = "veomusic";
	
	private SQLiteDatabase db;
	private Context mContext;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	/**
	 * The returned folder comes from ContextCompat.create(ctx).getExternalCacheDir().
	 */
	public static File getDataPath(Context ctx) {
		return ContextCompat.create(ctx).getExternalCacheDir();
	}
	
	
	/**
	 * Builds a new list on each call, so callers can change it freely. The order here becomes the
	 * order of the spinner entries.
	 */
	public static List<String> getCategories()
	{
		List<String> result = new ArrayList<String>();
		
		result.add("Most Downloaded");
		result.add("Most Recent");
		result.add("Classic");
		result.add("Pop & Rock");
		result.add("Techno");
		result.add("HipHop");
		result.add("Jazz");
		result.add("Reggae");
		
		
		return result;
	}

	public List<String> doSearch(String query) {
		Log.i("VEOLOG", "doSearch XX "+query);
		List<String> ids = new ArrayList<String>();
		return ids;
	}
	
	
	/**
	 * Used both for videos from the server and for downloaded files. Many of its fields are set by
	 * neither path and keep their defaults.
	 */
	public static class App implements Comparable<App> {
		public String author;
		public int installedVerCode;
		public String installedVersion;
		public String length;
		public String licensex;
		public String meta;
		public int downloads;
		public int curVercode;
		
		/**
		 * Default shown until a parsed title or file name replaces it.
		 */
		public String name = "Unknown";	
	
		public String summary = "Unknown application";
		public String icon = null;
		public String id = "unknown";
		public String curVersion;
		public String description;
		public String detail_description;
		public String detail_bitcoinAddr = null;
		public String detail_donateURL = null;
		public String detail_flattrID;
		public String detail_litecoinAddr = null;
		public String detail_sourceURL = null;
		public String detail_trackerURL = null;
		public String detail_webURL = null;
		public boolean hasUpdates = false;
		public boolean toUpdate = false;
		public boolean updated = false;
		public Date added = null;
		public Date lastUpdated = null;
		public boolean detail_Populated = false;
		public boolean compatible = false;
		public boolean userInstalled;
		public boolean ignoreAllUpdates = false;
		public int ignoreThisUpdate = 0;
		public boolean filtered = false;
		public String iconUrl = null;

		// orders by downloads, highest first
		public int compareTo(App app2) {
		// With downloads of 5 and 3 the result is -1, so the video with 5 sorts first; equal
		// counts give 0.
		return (downloads < app2.downloads ) ? 1 : (downloads== app2.downloads) ? 0:-1;
		
		}
	}
	

}
