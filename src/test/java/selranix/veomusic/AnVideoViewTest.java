/*
 * Drives the player screen from the start screen served by the stubbed services. A row click on
 * one of VeoMusic's lists gives an intent for AnVideoView, which Robolectric then builds and sets
 * up. The checks cover what the player plays (the streamed link, or the local file of a downloaded
 * video), what the download button writes and queues in the VeoMusic folder, and a title that
 * would leave that folder. Queued requests are read back through the static VeoMusic.dm and
 * enqueue, which the player fills.
 */
package selranix.veomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static selranix.veomusic.StubbedStart.downloaded;
import static selranix.veomusic.StubbedStart.startVeoMusic;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnVideoViewTest {

	/**
	 * The link that the first available row, Blue Morning, carries in the catalogue these tests
	 * run on.
	 */
	private static final String LINK = "http://videos.example/media/blue-morning.mp4";

	// Clicks a row of a list on the main screen and opens the player that the click starts.
	private static AnVideoView play(VeoMusic app, ListView list, int row) {
		shadowOf(list).performItemClick(row);
		// getNextStartedActivity takes the intent off the queue, so each click's intent is read
		// once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AnVideoView.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, resume and visible, so the player's views exist when it is
		// returned.
		return Robolectric.buildActivity(AnVideoView.class, intent).setup().get();
	}

	private static String videoUri(AnVideoView player) {
		// The URI string the VideoView was given: a URL for a stream, or a file path for a
		// downloaded video.
		return shadowOf((VideoView) player.findViewById(R.id.myvideoview)).getVideoURIString();
	}

	private static File veoMusicFile(String name) {
		// The same folder that StubbedStart.downloaded fills and that the player writes into.
		return new File(Environment.getExternalStorageDirectory(), "VeoMusic/" + name);
	}

	// The player dismisses its download dialog from a thread five seconds on; dismissed now, that
	// late call does nothing in a later test.
	@After
	public void dismissDownloadDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A test that never clicks download leaves no dialog behind.
		if (dialog != null)
			dialog.dismiss();
	}

	@Test
	public void clickingAnAvailableVideoPlaysItsLink() throws Exception {
		VeoMusic app = startVeoMusic();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		AnVideoView player = play(app, list, 0);
		Intent intent = player.getIntent();
		assertEquals("Blue Morning", intent.getStringExtra("itemTitle"));
		// The row's meta reaches the player unchanged.
		assertEquals(((DB.App) list.getAdapter().getItem(0)).meta, intent.getStringExtra("itemMeta"));
		assertEquals(LINK, videoUri(player));
	}

	@Test
	public void downloadWritesTheMetaAndQueuesTheVideoIntoTheFolder() throws Exception {
		VeoMusic app = startVeoMusic();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		AnVideoView player = play(app, list, 0);
		// The click writes the meta file before returning and queues the video, so both can be
		// checked straight away.
		player.findViewById(R.id.downloadvideo).performClick();
		assertEquals(((DB.App) list.getAdapter().getItem(0)).meta,
				Files.readString(veoMusicFile("Blue Morning.meta").toPath()));
		// The request is looked up by the id the player stored in enqueue, on the service it
		// stored in VeoMusic.dm.
		DownloadManager.Request request = shadowOf(VeoMusic.dm).getRequest(VeoMusic.enqueue);
		assertEquals(Uri.parse(LINK), shadowOf(request).getUri());
		// The title Blue Morning gives Blue Morning.mp4 and Blue Morning.meta, with the space
		// kept.
		assertEquals(Uri.fromFile(veoMusicFile("Blue Morning.mp4")), shadowOf(request).getDestination());
	}

	@Test
	public void downloadFromAPlayerOpenedWithoutTitleIsNamedAfterItsLink() throws Exception {
		VeoMusic app = startVeoMusic();
		// This start passes no title, so the file takes the link's last segment, blue-morning.mp4,
		// and not the title inside the meta.
		AnVideoView.start(app, LINK, "<item><title>Blue Morning</title>");
		AnVideoView player = Robolectric.buildActivity(AnVideoView.class, shadowOf(app).getNextStartedActivity()).setup().get();
		player.findViewById(R.id.downloadvideo).performClick();
		DownloadManager.Request request = shadowOf(VeoMusic.dm).getRequest(VeoMusic.enqueue);
		assertEquals(Uri.fromFile(veoMusicFile("blue-morning.mp4")), shadowOf(request).getDestination());
	}

	@Test
	public void titleLeavingTheFolderIsNeitherWrittenNorQueued() throws Exception {
		VeoMusic app = startVeoMusic();
		// A title of ../x would put x.meta one level up, in external storage itself; the test
		// expects no file and no request.
		AnVideoView.start(app, LINK, "../x", "<item><title>../x</title>", false);
		AnVideoView player = Robolectric.buildActivity(AnVideoView.class, shadowOf(app).getNextStartedActivity()).setup().get();
		player.findViewById(R.id.downloadvideo).performClick();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.meta").exists());
		// Asked of the platform directly rather than through VeoMusic.dm, which the player sets
		// when it queues.
		DownloadManager downloads = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void downloadedVideoPlaysItsFileWithoutDownloadButton() throws Exception {
		// Written before the start screen is built, so its refresh finds the file in the VeoMusic
		// folder.
		File video = downloaded("a", "<item><title>a</title><author>Jo Lee</author>");
		VeoMusic app = startVeoMusic();
		// Selecting tab 1 makes the downloaded page visible before its row is clicked.
		app.getActionBar().setSelectedNavigationItem(1);
		AnVideoView player = play(app, (ListView) ((ViewGroup) app.findViewById(R.id.main_pager)).getChildAt(1), 0);
		assertEquals(video.getAbsolutePath(), videoUri(player));
		assertEquals(View.GONE, player.findViewById(R.id.downloadvideo).getVisibility());
	}
}
