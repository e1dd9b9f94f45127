/*
 * Shows the results of a video search in a list. The query comes from a search intent or a URI. A
 * background thread fetches the site's search page, cuts the HTML into entries and builds a DB.App
 * for each one into appssearch. The finished list is then posted to the UI thread, copied into the
 * adapter and shown under a header that counts the results. Tapping a row opens AppDetails with
 * that item's id, and the static instance and appssearch are cleared in onStop.
 */
package selranix.veomusic;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import selranix.veomusic.compat.ActionBarCompat;
import selranix.veomusic.views.AppListAdapter;
import selranix.veomusic.views.AvailableAppListAdapter;

public class SearchResults extends ListActivity {

	/**
	 * Set in onCreate and onResume and cleared in onStop, so other code can reach the search
	 * screen while it is visible.
	 */
	public static SearchResults instance = null;
	private final static int REQUEST_APPDETAILS = 0;
	private final static int SEARCH = Menu.FIRST + 0;

	private AppListAdapter applist;
	private String mQuery;
	/**
	 * Replaced with a new list at the start of each search and filled by the parser; it is null
	 * between onStop and the next onResume.
	 */
	public List<DB.App> appssearch = null;
	private TextView searchingText;

	/**
	 * Example: a hierarchical URI whose q parameter is "pname:abc" gives the query "abc", while an
	 * opaque URI gives its encoded part after the scheme.
	 */
	protected void getQuery(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())){
			mQuery = intent.getStringExtra(SearchManager.QUERY);
		} else {
			Uri data = intent.getData();
			if (data.isHierarchical()){
				mQuery = data.getQueryParameter("q");
				// strip a leading "pname:" prefix
				if (mQuery != null && mQuery.startsWith("pname:")){
					mQuery = mQuery.substring(6);
				}
			} else {
				mQuery = data.getEncodedSchemeSpecificPart();
			}
		}
		// empty query -> finish activity
		if (mQuery == null || mQuery.length() == 0){
			finish();
		}
	}
	
	// muestra el texto de search....
	public void showsearch() { // Por qué salga el texto de Search
		Log.i("MIGUEL", "showsearch");
		// The worker thread only hands the change to the UI thread, because views may be touched
		// only there.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						searchingText.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	// hace desaparecer el texto search.....
	public void hiddensearch() {
		Log.i("MIGUEL", "hiddensearch");
		new Thread(new Runnable() {
			public void run() {
				try {
					// Keeps the searching text up for about a second after the search ends; an
					// interrupt only shortens the wait.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable() {
					public void run() {
						searchingText.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((VeoMusicApp) this.getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		ActionBarCompat.create(this).setDisplayHomeAsUpEnabled(true);

		applist = new AvailableAppListAdapter(this);

		setContentView(R.layout.searchresults);
		searchingText = (TextView) findViewById(R.id.searchX);

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		instance = this;
		// se crea y al principio sale la lista a vacio..
		// en esta llamada se lanza la búsqueda
		getQuery(getIntent());
		new Thread(new Runnable() {
			public void run() {
				updateView();
			}
		}).start(); // por qué lanza otro hilo, para que cargue los datos y mientras pone el texto de buscar en la vista......
	}

	@Override
	protected void onNewIntent(Intent intent) {
		getQuery(intent);
		super.onNewIntent(intent);
		new Thread(new Runnable() {
			public void run() {
				updateView();
			}
		}).start();
	}

	protected void onResume() {
		instance = this;
		// se pone en primer plano
		// onStop dropped the results; the list on screen still holds them, so AppDetails can find
		// them again after the user comes back.
		if (appssearch == null) {
			appssearch = new ArrayList<DB.App>();
			for (int i = 0; i < applist.getCount(); i++)
				appssearch.add((DB.App) applist.getItem(i));
		}
		super.onResume();
	}

	public List<DB.App> getApplistAdapter() {
		return this.appssearch;
	}

	// Cunado desaparece el focus se pone Null y se borra laa lista
	protected void onStop() {
		// Clears both the static instance and the results, so getApplistAdapter returns null until
		// the activity resumes.
		instance = null;
		appssearch = null;
		super.onStop();
	}

	// Synchronized, so a new search waits for the one still running instead of mixing into its list.
	private synchronized void updateView() {
		Log.d("miguel", "Search  mQuery - " + mQuery);
		showsearch();
		// Starts from a fresh list, so results from an earlier query are not kept.
		appssearch = new ArrayList<DB.App>();
		try {
			String url;
            // Example: "red hot" becomes "red+hot", URLEncoder turns the plus into %2B, and the
            // replace puts it back, giving red+hot; other reserved characters stay encoded.
            mQuery = mQuery.replace(" ", "+");
            // Encoded for the URL, with the '+' that stands for a space kept as it is.
            String encodedQuery = URLEncoder.encode(mQuery, "UTF-8").replace("%2B", "+");
  			url = "http://videos.example/veomusic.php?query=0&q="+encodedQuery;
            String mSerie = "http://vimeo.com/search?is_downloadable=1&q="+encodedQuery;
            Log.i("MIGUEL", "seach 03 "+ mSerie );
            String responseT = AppListManager.getResponse(mSerie);
            Log.i("MIGUEL", "seach 04 "+ responseT );  
            // Position of the first result marker; the text before it is page header.
            int dataPositionIndex = responseT.indexOf("data-position=\"");
            if (dataPositionIndex == 0){
            	responseT = "";
            }else{
                // Keeps ten characters before the marker so the opening of its tag stays. When the
                // marker is missing, indexOf gives -1, the negative start throws, and the catch
                // leaves an empty response, so no entries are found.
                try  { 	  responseT = responseT.substring(dataPositionIndex-10); }
                catch(Exception e)  { responseT = "" ; }
             }
            // Puts each tag on its own line, so the line checks below see about one tag at a time.
            responseT = responseT.replaceAll(">", ">\n");
            Log.i("MIGUEL", "seach 04 ffff "+ dataPositionIndex ); 
            Log.i("MIGUEL", "seach 04 responseT "+ responseT );          
            //Se lee la respuesta línea a línea
            InputStream is = new ByteArrayInputStream(responseT.getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line, title="", link="", thumbnail="", length="", author="", description="", downloads="";
			int countitem=0;
			while ((line = in.readLine()) != null){ 
				// TITLE, LINK, THUMBNAIL SON INDISPENSABLES
			    if ( line.contains("data-position=\"") ){
			    	title = "";
				    link = ""; 
				    thumbnail = "";
				    countitem++;
		            }			 
			
				if (countitem!=0){ 
				
				// Reading stops at the tenth marker, so only entries opened by the first nine
				// markers can reach the list.
				if (countitem>=10){break;}
				
				// A closing list tag ends an entry, and the fields gathered so far become one
				// DB.App; meta holds the same values again as an item-like markup string.
				if ( line.contains("</li>") ){
					 link = link.replaceAll(" ", "");
					//lo guarda en un objeto APP y lo añade a la lista.......
					DB.App tapp = new DB.App();
					tapp.name = title;
					tapp.id = link;
					tapp.detail_sourceURL = "veoh"+link; 
					tapp.iconUrl = thumbnail;
					tapp.summary = description;
					tapp.detail_description = description;
					Log.i("MIGUEL", "searchresults description "+ description); 
				  	try{
						// By the time a closing tag is seen, downloads already holds the fixed
						// "10000" set below, so this gives 10000.
						tapp.downloads = Integer.parseInt(downloads);
					}catch (Exception e){
						tapp.downloads = 0;
					}
					tapp.author = author;
					tapp.length = length;
					tapp.meta = 
							"<item><title>"+title+"</title>"+
				            "<link>"+link+"</link>"+
				            "<thumbnail>"+thumbnail+"</thumbnail>"+
				            "<length>"+length+"</length>"+
				            "<description>"+description+"</description>"+
				            "<downloads>"+downloads+"</downloads>"+
				            "<author>"+author+"</author>";	
					
					appssearch.add(tapp);
				}
				if ( line.contains(" title=\"") ){ 
					// Only the first title longer than two characters in an entry is kept; later
					// title attributes are skipped.
					if (title.length()>2) {continue;}
					else    {              	
		                try  { 	title = line.substring(line.indexOf(" title=\"")+" title=\"".length()); 
								title = title.substring(0, title.indexOf("\""));
								Log.i("Miguel", "title1 "+ title);
								}
		                catch(Exception e)  { title = ""; }
		            }
				 }
				if ( line.contains("<a href=\"/") ){ 
	                // Takes the path after the leading slash up to the closing quote and adds the
	                // prefix, so href "/123" gives the link "vimeo123".
	                try  { 	link = line.substring(line.indexOf("<a href=\"/")+"<a href=\"/".length()); 
	                		link = link.substring(0, link.indexOf("\""));	
							link = "vimeo"+link;} 
	                catch(Exception e)  {link = ""; }
	            	Log.i("Miguel", "link "+ link);
	            }
			
				if ( line.contains("<img src=\"") ){ 
					try  { 	thumbnail = line.substring(line.indexOf("<img src=\"")+"<img src=\"".length()); 
							thumbnail = thumbnail.substring(0, thumbnail.indexOf("\"") );}
	                catch(Exception e)  {thumbnail = ""; }
	            	Log.i("Miguel", "thumbnail "+ thumbnail);
	            }
				
				
				// These fields get fixed values on each line of an entry and are not read from the
				// page; author follows the link read so far.
				length = "300";
				description = "Vimeo"+" Video";
				downloads = "10000";
				author = "Vimeo: "+link;
			 }
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		hiddensearch();
		final TextView tv = (TextView) findViewById(R.id.description);
		// Stays in place if formatting a result string throws.
		String headertext = "TRANSLATION ERROR!";
		try {
			if (appssearch.size() == 0) {
				headertext = String.format(getString(R.string.searchres_noapps), mQuery);
			} else if (appssearch.size() == 1) {
				headertext = String.format(getString(R.string.searchres_oneapp), mQuery);
			} else {
				headertext = String.format(getString(R.string.searchres_napps), appssearch.size(), mQuery);
			}
		} catch (Exception e) {
			/* Murphy called. */
		}
		final String finalHeadertext = headertext;
		// The list is updated on the UI thread of VeoMusic.instance; when that is null, the header
		// and list are left as they were.
		if (VeoMusic.instance != null)
			VeoMusic.instance.runOnUiThread(new Runnable() {
				public void run() {
					tv.setText(finalHeadertext);
					try {
						Log.d("VeoMusic", "Search for '" + mQuery + "' returned " + appssearch.size()
								+ " results");
					} catch (Exception e) {
						/* Murphy called. */
					}
					// The adapter is refilled from appssearch rather than sharing it, so onResume
					// can later rebuild appssearch from the adapter.
					applist.clear();
					try {
						for (DB.App app : appssearch) {
							applist.addItem(app);
						}
					} catch (Exception e) {
						/* Murphy called. */
					}
					try {
						getListView().setFastScrollEnabled(true);
						applist.notifyDataSetChanged();
						setListAdapter(applist);
					} catch (Exception e) {
						/* Murphy called. */
					}
				}
			});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position indexes the adapter, which holds the items of the last finished search.
		DB.App app = (DB.App) applist.getItem(position);
		Intent intent = new Intent(this, AppDetails.class);
		// AppDetails gets only the item's id, under the "appid" extra.
		intent.putExtra("appid", app.id);
		startActivityForResult(intent, REQUEST_APPDETAILS);
		super.onListItemClick(l, v, position, id);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(Menu.NONE, SEARCH, 1, R.string.menu_search);
		mi.setIcon(android.R.drawable.ic_menu_search);
		// Keeps the search button in the action bar, not in the overflow menu.
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH:
			// Opens the search box for a new query.
			onSearchRequested();
			return true;
		case android.R.id.home:
			// The home button goes to the parent activity.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
