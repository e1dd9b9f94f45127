/*
 * Keeps the screen's video lists, plus a category spinner, in step with two sources: a web service
 * listing the videos of the chosen category, and the .mp4 and .meta files in a VeoMusic folder on
 * external storage. A refresh clears the adapters on the UI thread and reloads the categories. It
 * then fetches and parses on a worker thread inside updateApps, and posts each finished list back
 * to the UI thread. The parsed results also go into two static lists that other code can read. The
 * chosen category decides which server query is used, and changing it through setCurrentCategory
 * starts a new refresh.
 */
package selranix.veomusic;

import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import selranix.veomusic.DB.App;
import selranix.veomusic.views.AppListAdapter;
import selranix.veomusic.views.AvailableAppListAdapter;
import selranix.veomusic.views.CanUpdateAppListAdapter;
import selranix.veomusic.views.InstalledAppListAdapter;

/**
 * Owns the adapters the activity shows; every change to them is posted through
 * VeoMusic.instance.runOnUiThread, so VeoMusic.instance must be set before any refresh runs.
 */
public class AppListManager {
		
	private AppListAdapter availableApps;
	private AppListAdapter installedApps;
	private AppListAdapter canUpgradeApps;
	private ArrayAdapter<String> categories;
	/**
	 * Both static lists are replaced with new lists on each updateApps pass rather than cleared,
	 * and they stay null until the first pass.
	 */
	public static List<App> allAppsAvailable = null;
	public static List<App> allAppsInstalled = null;
	private VeoMusic veomusicActivity;
	
	/**
	 * Browsing state for the local folder; mRootNode and mCurrentNode are filled in lazily on the
	 * first updateApps pass.
	 */
	private ArrayList<File> mFiles = new ArrayList<File>(); 
	private File mCurrentNode = null; 
	private File mLastNode = null; 
	private File mRootNode = null; 
	
	
	/**
	 * Stays null until updateCategories first runs, which sets it to the localized "all" label;
	 * updateApps and setCurrentCategory both read it without a null check.
	 */
	private String currentCategory = null;
	private String categoryAll = null;
	
	
	public AppListManager(VeoMusic activity)
	{
		veomusicActivity = activity;
		
		availableApps = new AvailableAppListAdapter(veomusicActivity);
		installedApps = new InstalledAppListAdapter(veomusicActivity);
		canUpgradeApps = new CanUpdateAppListAdapter(veomusicActivity);
		// Starts empty; updateCategories fills it from DB.getCategories on each refresh.
		categories = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		categories
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public AppListAdapter getAvailableAdapter()
	{
		return availableApps;
	}
	
	public AppListAdapter getInstalledAdapter()
	{
		return installedApps;
	}

	public AppListAdapter getCanUpdateAdapter()
	{
		return canUpgradeApps;
	}

	public ArrayAdapter<String> getCategoriesAdapter()
	{
		return categories;
	}
	
	// method to clear all adapters
	private void clear()
	{
		// Posted rather than run directly, because callers such as repopulateLists run on a worker
		// thread.
		VeoMusic.instance.runOnUiThread(new Runnable() {
			public void run() {
				installedApps.clear();
				availableApps.clear();
				canUpgradeApps.clear();
				categories.clear();
			}
		});
	}
	
	// method to notify all adapters
	private void notifyLists()
	{
		// Each of the three app adapters and the category adapter is told to redraw in one posted
		// task.
		if (VeoMusic.instance != null )
		VeoMusic.instance.runOnUiThread(new Runnable() {
			public void run() {
				availableApps.notifyDataSetChanged();
				installedApps.notifyDataSetChanged();
				canUpgradeApps.notifyDataSetChanged();
				categories.notifyDataSetChanged();
				
			}
		});
	}
	
	private void updateCategories()
	{
		// Read on each call, so the "all" label follows the app's current string resources.
		this.categoryAll = veomusicActivity.getString(R.string.category_all);		
		// ArrayAdapter.addAll exists only from API 11 (Honeycomb), so older devices add the
		// categories one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			categories.addAll(DB.getCategories());
			else {
			List<String> categs = DB.getCategories();
			for (String category : categs) {
				categories.add(category);
			}
			}		
		
		// Set only once: after that, the user's chosen category is kept across refreshes.
		if (this.currentCategory == null)
		this.currentCategory = categoryAll;
		
		
	}

	// method to notify the activity about new items available to update
	private void notifyActivity()
	{
		veomusicActivity.refreshUpdateTabLabel();
	}
	
	// method to repopulate the adapters
	public void repopulateLists() {
		// The ordering matters: clear is posted before updateCategories, so the UI thread empties
		// the category adapter before refilling it. Without that, each refresh would append a
		// second copy of every category.
		new Thread(new Runnable() {
			public void run() {
				clear();
				
				
				// populate requires UI updates, so we have to run it on the UI thread
				VeoMusic.instance.runOnUiThread(new Runnable() {
					public void run() {
						// Runs on the UI thread because it changes the category adapter directly.
						updateCategories();
						// The fetch runs on its own thread so that a slow server does not freeze
						// the screen; updateApps posts its list changes to the UI thread.
						new Thread(new Runnable() {
							public void run() {
								updateApps();
								notifyLists();
								notifyActivity();
						
								// Both static lists are only non-null here because updateApps has just
								// replaced them.
								Log.d("veolog MaxiStore", "Updated lists - " +
										 allAppsAvailable.size() +
										" in available and " + 
										allAppsInstalled.size() +  
										" in local total ");
							}
						}).start();
					}
				});
			}
		}).start();
	}

	/**
	 * Watchdog for one connection: after its sleep it disconnects the connection it holds, whether
	 * or not the read has finished. The con field must be an HttpURLConnection, or the cast in run
	 * throws.
	 */
	public static class InterruptThread implements Runnable {
		Thread parent;
		URLConnection con;

		public InterruptThread(Thread parent, URLConnection con) {
			this.parent = parent;
			this.con = con;
		}

		@Override
		public void run() {

			try {
				// 28000 ms is 28 seconds, the same as the timeouts set in getResponse. An
				// interrupt ends the sleep early and leads straight to the disconnect.
				Thread.sleep(28000);
			} catch (InterruptedException e) {

			}
			((HttpURLConnection) con).disconnect();
			System.out.println("Timer thread closed connection held by parent, exiting");
		}

	}
	
	/**
	 * Returns the whole response body as a single string, or null if opening, reading or the
	 * watchdog's disconnect raises any exception.
	 */
	public static String getResponse(String url) {
		
		// Allows network access on the calling thread, which from repopulateLists is a worker
		// thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		// Lines are joined without separators: a body of "<a>" then "<b>" on two lines comes back
		// as "<a><b>". This is why updateApps splits again at "><".
		String total = "";
		try {
			URL location = new URL(url);
			URLConnection con = location.openConnection();

			con.setConnectTimeout(28000);

			con.setReadTimeout(28000);

			// watchdog that drops the connection after the timeout
			new Thread(new InterruptThread(Thread.currentThread(), con)).start();
			// The watchdog is started before this blocking read, so the 28-second cut-off also
			// covers a server that connects but stalls.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
																						
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				total += inputLine;
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			total = null;
		}
		return total;
		
	}
	
	
	/**
	 * Rebuilds both static lists: available videos from the web service, installed videos from the
	 * storage folder. Always returns true. Synchronized, so refreshes started close together run one
	 * after another on their worker threads and do not mix their lists.
	 */
	private synchronized boolean updateApps() {
					
					// Because of the synchronized lock, a second refresh waits here until the
					// current pass has posted both of its lists.
					Log.i("VEOLOG", "updateapps xx "+ currentCategory);
					
					// Empties the visible lists right away, so old results are not shown while the
					// fetch is running.
					VeoMusic.instance.runOnUiThread(new Runnable() {
						public void run() {
							installedApps.clear();
							availableApps.clear();
							
							installedApps.notifyDataSetChanged();
							availableApps.notifyDataSetChanged();
						}
					});					
					// A fresh list is made rather than clearing the old one. Any reader still
					// holding the previous list keeps a stable copy.
					allAppsAvailable = new ArrayList<App>();
					try {
						// ---make an HTTP request to the web service, query chosen by category---
						String mSerie = "http://videos.example/videosplace/veomusic.php?query=1";
						// These checks run in order, and a later match overrides an earlier one.
						// "Most Recent" matches "ece" and uses query 2, and "Pop & Rock" matches
						// "ock" and uses query 4. "Most Downloaded" matches none of them and keeps
						// the default, query 1.
						if (currentCategory.contains("est")) mSerie = "http://videos.example/videosplace/veomusic.php?query=1";
						if (currentCategory.contains("ece")) mSerie = "http://videos.example/videosplace/veomusic.php?query=2";
						if (currentCategory.contains("lass")) mSerie = "http://videos.example/videosplace/veomusic.php?query=3";
						if (currentCategory.contains("ock")) mSerie = "http://videos.example/videosplace/veomusic.php?query=4";
						if (currentCategory.contains("echno")) mSerie = "http://videos.example/videosplace/veomusic.php?query=5";
						if (currentCategory.contains("iph")) mSerie = "http://videos.example/videosplace/veomusic.php?query=6";
						if (currentCategory.contains("azz")) mSerie = "http://videos.example/videosplace/veomusic.php?query=7";
						if (currentCategory.contains("eggae")) mSerie = "http://videos.example/videosplace/veomusic.php?query=8";
						
						String responseT = "";		
						Log.i("VEOLOG", "mSerie "+ mSerie);
						
						// When getResponse returns null, the replaceAll below throws
						// NullPointerException. The catch further down absorbs it, and the
						// available list stays empty.
						responseT = getResponse(mSerie);
						
						Log.i("VEOLOG", "responseT "+ responseT);
							// put each tag on its own line for line-based parsing
							responseT = responseT.replaceAll("><", ">\n<");
							// getBytes and InputStreamReader both use the platform default
							// charset, so text round-trips only if that charset is the same for
							// both.
							InputStream is = new ByteArrayInputStream(responseT.getBytes());		
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String lin = "";
			String title = "";
			String link = "";
			String thumbnail = "";
			String length = "";
			String author = ""; 
			String description = "";
			String downloads = "";
			int countitem = 0;
			
			// Parsing works line by line after the split: a line such as "<title>Song</title>"
			// gives the value "Song" once both tags are stripped.
			while ((lin = in.readLine()) != null) {
			Log.i("VEOLOG", "lin "+ lin);
			
			// Each "<item>" line resets title, link and thumbnail and counts the item. Lines
			// before the first item are ignored because countitem is still 0.
			if (lin.contains("<item>")) { 
			title = "";
		    link = "";
		    thumbnail = "";
			countitem++;
			}
			// The "</item>" check runs before the field checks. After the split it stands on its
			// own line, so every field of the item has been read by then.
			if (countitem != 0) {			
			if ( lin.contains("</item>") ) {
				// Spaces are removed from the link. The result serves as the id and, with "veoh"
				// in front, as the source URL.
				link = link.replaceAll(" ", "");
				DB.App tapp = new DB.App();
						tapp.name = title;
						tapp.id = link;		
						tapp.detail_sourceURL = "veoh"+link;
						tapp.iconUrl = thumbnail;
						tapp.summary = description;
						tapp.detail_description = description;		
		
							// Rebuilds the item as an XML fragment without the closing item tag.
							// It has the same tag layout as the .meta files read below.
							tapp.meta = "<item><title>"+title+"</title>"+
								 "<link>"+link+"</link>"+
								 "<thumbnail>"+thumbnail+"</thumbnail>"+
								 "<length>"+length+"</length>"+
								 "<description>"+description+"</description>"+
								 "<downloads>"+downloads+"</downloads>"+
								 "<author>"+author+"</author>";	
							// A missing or non-numeric downloads value gives 0 rather than
							// dropping the item.
							try{				
							tapp.downloads = Integer.parseInt(downloads);
							} catch (Exception e) {tapp.downloads =0;}							
									
						
							tapp.author = author;
						
						tapp.length = length;
						Log.i("VEOLOG", "tapp.author "+tapp.author);		
						allAppsAvailable.add(tapp);
			}

// Values are taken only from lines that contain the closing tag. A value that spans several lines
// would therefore lose all but its last line.
if (lin.contains("</title>")) {
title = lin.replace("<title>", "").replace("</title>", "");}

if (lin.contains("</link>")) {
link = lin.replace("<link>", "").replace("</link>", "");}

if (lin.contains("</thumbnail>")) {
thumbnail = lin.replace("<thumbnail>", "").replace("</thumbnail>", "");}

if (lin.contains("</length>"))
{
length = lin.replace("<length>", "").replace("</length>", "");}

if (lin.contains("</description>"))
{
description = lin.replace("<description>", "").replace("</description>", "");}

if (lin.contains("</downloads>")) {
downloads = lin.replace("<downloads>", "").replace("</downloads>", "");}

if (lin.contains("</author>")) {
author = lin.replace("<author>", "").replace("</author>", "");}

			}
			}
						
					} 
					catch (IOException e) {
					    e.printStackTrace();
					}
					catch (NullPointerException e) {
					    e.printStackTrace();
					}

					if (VeoMusic.instance != null ) VeoMusic.instance.hiddensearch();

					// Copied into a final local list, so the posted task adds exactly the items
					// parsed in this pass.
					final List<App> availApps = new ArrayList<App>();
					for (App app : allAppsAvailable) {
						Log.i("VEOLOG", "allAppsAvailable app detail_sourceURL "+ app.detail_sourceURL);
						availApps.add(app);
					}

					VeoMusic.instance.runOnUiThread(new Runnable() {
						public void run() {
							for(App app : availApps) {
								availableApps.addItem(app);
							}
							availableApps.notifyDataSetChanged();
						}
					});
					
					// Local scan: an entry appears only when a .mp4 file and a .meta file share a
					// base name. For example, "song.mp4" with "song.meta" gives the entry "song".
					allAppsInstalled = new ArrayList<App>();
					
					// Resolved once and then reused: later passes keep the folder chosen on the
					// first pass.
					if ( mRootNode == null )
						mRootNode = new File(Environment.getExternalStorageDirectory().toString()+"/VeoMusic");				
						
					if( mCurrentNode == null )
						mCurrentNode = mRootNode;
					
					mLastNode = mCurrentNode; 
					
					// listFiles returns null when the folder is missing or can't be read; both
					// loops below check for that.
					File[] filesMp4 = mCurrentNode.listFiles();
										
					mFiles.clear();
					
					// mFiles ends up holding the root node and the current node, which are the
					// same folder unless mCurrentNode was changed elsewhere.
					mFiles.add(mRootNode);
					mFiles.add(mLastNode);					
					
					Log.i("VEOLOG", "totsInstalled XX");
					// Keyed by file name without ".mp4", so the .meta loop can find the matching
					// video. A repeated name keeps only the last file.
					HashMap<String,App> totsInstalled = new HashMap<String,App>();					
					
					if (filesMp4 != null)
					for (int i=0; i < filesMp4.length; i++) 
					{						
						// Only the name, path and file size (as length) come from the video file;
						// the rest is filled in from its .meta file.
						if (filesMp4[i].getName().contains(".mp4"))
						{
							App tapp = new App();
							tapp.name = filesMp4[i].getName().replace(".mp4", "");
							tapp.id = filesMp4[i].getAbsoluteFile().toString();
							tapp.detail_sourceURL = filesMp4[i].getAbsoluteFile().toString();	
							tapp.length = String.valueOf(filesMp4[i].length());	
							
							totsInstalled.put(tapp.name,tapp);
													
						}
					}
					
					// fill in the downloaded videos' details from their .meta files
					if (filesMp4 != null)	
					for (int i=0; i < filesMp4.length; i++) 
					{						
						
						// Its own pass, so every .mp4 is already in the map, whatever order
						// listFiles returns.
						if (filesMp4[i].getName().contains(".meta"))
						{							
							String thumbnail2 = "";
							String author2 = "";
							String description2 = "";
							String downloads2 = "";
								
							String name = filesMp4[i].getName().replace(".meta", "");
							// Null when no matching .mp4 exists. The first field assignment then
							// throws, the catch below swallows it, and no entry is added.
							App tapp2 = totsInstalled.get(name);	
							String responseT = ""; 
							
					BufferedReader br = null;
					try {						
	 
						String sCurrentLine;
	 
						br = new BufferedReader(new FileReader(filesMp4[i].getAbsoluteFile()));
	 
						while ((sCurrentLine = br.readLine()) != null) {
							responseT += sCurrentLine;
						}
	 
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (br != null)br.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
							
							// Same split-by-tag parsing as the server response, but only
							// thumbnail, description, downloads and author are read.
							responseT = responseT.replaceAll("><", ">\n<");
							InputStream is = new ByteArrayInputStream(responseT.getBytes());
					
							BufferedReader in = new BufferedReader(new InputStreamReader(is));
							String lin = "";
							
							
							
							try
							{	
								while ((lin = in.readLine()) != null) {

if (lin.contains("</thumbnail>")) {
	thumbnail2 = lin.replace("<thumbnail>", "").replace("</thumbnail>", "");}


if (lin.contains("</description>"))
{
description2 = lin.replace("<description>", "").replace("</description>", "");}

if (lin.contains("</downloads>")) {
downloads2 = lin.replace("<downloads>", "").replace("</downloads>", "");}

if (lin.contains("</author>")) {
author2 = lin.replace("<author>", "").replace("</author>", "");}

								// Assigned after every line, so the entry ends up with the last
								// value found for each tag.
								tapp2.iconUrl = thumbnail2;
								tapp2.summary = description2;
								tapp2.detail_description = description2;		
						
								try{				
								tapp2.downloads = Integer.parseInt(downloads2);
								} catch (Exception e) {tapp2.downloads =0;}							
										
							
								tapp2.author = author2;
								}
								
								// Each entry is added once, after its whole .meta file has been
								// parsed.
								if (tapp2 != null)
								if (tapp2.name != null)
								allAppsInstalled.add(tapp2);										
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}							
						}
					}			
					
					Log.i("VEOLOG", "updateapps xx6 " + currentCategory);
					
					// Snapshot for the UI thread, as with the available list above.
					final List<App> installApps = new ArrayList<App>();
					for (App app : allAppsInstalled) {
					installApps.add(app);
					}
					
					VeoMusic.instance.runOnUiThread(new Runnable() {
					public void run() {
							for(App app : installApps) {
								installedApps.addItem(app);
					}
							installedApps.notifyDataSetChanged();
					}
					});
					
					return true;	
	}

	
	/**
	 * Starts a refresh only when the category really changes, so selecting the same one again does
	 * nothing. updateCategories must already have set currentCategory, or the equals call throws.
	 */
	public void setCurrentCategory(String newCategory)
	{
		if (!this.currentCategory.equals(newCategory))
		{
			this.currentCategory = newCategory;
			repopulateLists();
		}
	}
	
}
