/*
 * Plays a video from a local path or a link in its own activity, launched through the static start
 * helpers, which put the location, title and metadata into intent extras. onCreate sets up the
 * player, a home button, a thread that blinks a wait message, and, for locations containing
 * "http", a download button. That button writes the metadata next to the video and queues the file
 * with the system DownloadManager. The blink thread and the loading label are static and shared by
 * every instance; onPrepared, onStop, onPause, onBackPressed and the home button each interrupt
 * the thread and hide the label. onPause saves the playback position in a static field, and
 * onResume seeks back to it.
 */
package selranix.veomusic;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AnVideoView extends Activity implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    static public int countAd = 0;
    private MediaController mediaController;
    private String mLocation;
    private String itemTitle;
    private String itemMeta;
    public static Thread loadingThread;
    private static TextView mLoading;
    /**
     * Static, so it outlives the activity. onCreate resets it to 0, onPause sets it, and onResume
     * seeks to it.
     */
    private static int stopPosition = 0;
    private VideoView myVideoView = null;
    /**
     * Created lazily by the download handler as the VeoMusic folder on external storage.
     */
    private File mRootNode = null;
    private AnVideoView instance = null;
    private ImageView downloadvideo = null;

    /**
     * Canonicalizes both paths, so ".." parts and links resolve first. The name is accepted only
     * if its path begins with the folder path plus a separator. For example, with base
     * /sdcard/VeoMusic, "../x.mp4" resolves to /sdcard/x.mp4 and is rejected. A sibling such as
     * /sdcard/VeoMusicX also fails because of the separator. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, String name)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String path = new File(base, name).getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Shows the dialog at once and returns it so the caller can dismiss it. Back or the neutral
     * button cancels it, but a touch outside does not.
     */
    private ProgressDialog createProgressDialog(String file, int p, int max)
    {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(file);
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        // Pressing the neutral button just cancels the dialog.
        pd.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
                     new DialogInterface.OnClickListener()
                     {
                         public void onClick(DialogInterface dialog, 
                                             int which)
                         {
                             pd.cancel();
                         }
                     });
        pd.show();
        return pd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        // Because stopPosition is static, it is reset here so a newly opened video starts at 0
        // instead of at the last video's pause point.
        stopPosition = 0;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras must exist and hold itemLocation, since contains is called on mLocation
        // below. The start helpers always set all of them.
        mLocation = getIntent().getExtras().getString("itemLocation");
        itemTitle = getIntent().getExtras().getString("itemTitle");
        itemMeta = getIntent().getExtras().getString("itemMeta");

        setContentView(R.layout.video);

        myVideoView = (VideoView)findViewById(R.id.myvideoview);
        mLoading = (TextView) findViewById(R.id.player_loading2);
        mLoading.setVisibility(View.VISIBLE);

        Log.i("MIGUEL","mLocation xx" + mLocation);
        final ImageView menuhomedevideo = (ImageView) findViewById(R.id.menuhomedevideo);
        menuhomedevideo.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0)
            {
                myVideoView.stopPlayback();
                menuhomedevideo.setBackgroundColor(0xff0000ff);
                if(AnVideoView.loadingThread != null)
                    AnVideoView.loadingThread.interrupt();
                mLoading.setVisibility(View.GONE);
                onBackPressed();
            }
        });

        // Any location with "http" anywhere in it counts as remote and gets a download button.
        // Otherwise the button is hidden.
        if(mLocation.contains("http"))
        {
            downloadvideo = (ImageView)findViewById(R.id.downloadvideo);
            downloadvideo.setBackgroundColor(0);
            downloadvideo.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View arg0)
                {
                    // The red background marks the button as pressed; onResume clears it back to
                    // 0.
                    downloadvideo.setBackgroundColor(0xffff0000);
                    File veoMusicDir = new File(Environment.getExternalStorageDirectory().toString() + "/VeoMusic");
                    // Both the .meta and the .mp4 names built from the title must resolve inside
                    // VeoMusic. If either does not, the click only turns the button red.
                    if (!isInsideFolder(veoMusicDir, itemTitle + ".meta")
                            || !isInsideFolder(veoMusicDir, itemTitle + ".mp4"))
                    {
                        return;
                    }
                    VeoMusic.dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Log.i("MIGUEL","mLocation xx1 " + mLocation);
                    Log.i("MIGUEL","itemTitle xx1 " + itemTitle);
                    Log.i("MIGUEL","itemMeta xx1 " + itemMeta);

                    try {
                      if( mRootNode == null)
                      {
                          mRootNode = new File(Environment.getExternalStorageDirectory().toString() + "/VeoMusic");
                      }
                      mRootNode.mkdirs();
                      // FileWriter without append replaces any earlier metadata for the same
                      // title. Any failure here is only printed, and the download is still queued.
                      File file = new File(Environment.getExternalStorageDirectory().toString() + "/VeoMusic" + "/" + itemTitle + ".meta");

                      // if file doesnt exists, then create it
                      if (!file.exists())
                      {
                          file.createNewFile();
                      }

                      FileWriter fw = new FileWriter(file.getAbsoluteFile());
                      BufferedWriter bw = new BufferedWriter(fw);
                      try {
                          bw.write(itemMeta);
                      } finally {
                          bw.close();
                      }
                    } catch (Exception e) { 
                      e.printStackTrace();
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mLocation));
                    if(mRootNode == null){
                      mRootNode = new File(Environment.getExternalStorageDirectory().toString() + "/VeoMusic");
                    }
                    // The video goes into the same folder as its .meta file, under the same title.
                    request.setDestinationUri(Uri.fromFile(new File(mRootNode, itemTitle + ".mp4")));
                    // The download id is kept in a static field on VeoMusic, next to the
                    // DownloadManager it belongs to.
                    VeoMusic.enqueue = VeoMusic.dm.enqueue(request);
                    if(AnVideoView.loadingThread != null)
                        AnVideoView.loadingThread.interrupt();
                    mLoading.setVisibility(View.GONE);
                    // The dialog only reports that the download began. The thread below dismisses
                    // it after five seconds unless the user cancels it first.
                    final ProgressDialog pgDialog = createProgressDialog(getResources().getString(R.string.process_wait_title)+". "+ "Download has been started in background",1,100);
                    new Thread(new Runnable(){
                        public void run() {
                            try{
                                Thread.sleep(5000);
                            }catch(Exception e){
                              
                            }
                            pgDialog.dismiss();
                        }
                    }).start();
                }       
                public void onTouch(View arg0){

                }
            });
        }else{
          ImageView downloadvideo = (ImageView)findViewById(R.id.downloadvideo);
          downloadvideo.setVisibility(View.GONE);
        }
        // The listeners are registered before setVideoURI so that onPrepared fires for this
        // source.
        myVideoView.setOnPreparedListener(this);
        myVideoView.setOnCompletionListener(this);
        myVideoView.setKeepScreenOn(true);
        myVideoView.setVideoURI(Uri.parse(mLocation));
     
        mediaController = new MediaController(this);
        myVideoView.setMediaController(mediaController);
        // The controls show for five seconds now, and again once the video is prepared.
        mediaController.show(5000);
     
        myVideoView.requestFocus();

        // blinks the loading text while the video is being prepared
        loadingThread = new Thread(new Runnable()
        {
            public void run()
            {
                int count = 0;
                do
                {
                    count++;
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mLoading.setText(getResources().getString(R.string.process_wait_title));
                        }
                    });
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mLoading.setText("......");
                        }
                    });
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }while(count <= 12);
            }
        });
        loadingThread.start();
    }

    /**
     * Does the same as the back key: stops the blink, pauses and closes the activity.
     */
    public void onBackPressedX()
    {
        onBackPressed();
    Log.i("MIGUEL","xxxx 02");
    }

    // The title is the link's file name without ".mp4", as the downloaded list names its videos.
    public static void start(Context context, String url, String meta)
    {
    AnVideoView.start(context,url,new File(url).getName().replace(".mp4", ""),meta,false);
    }

    public static void start(Context context, 
                             String url, 
                             String fileName,
                             String meta,
                             Boolean dontParse)
    {
        Intent intent = new Intent(context, AnVideoView.class);
        intent.putExtra("itemLocation", url);
        intent.putExtra("itemTitle", fileName);
        intent.putExtra("itemMeta", meta);
        intent.putExtra("dontParse", dontParse);
        // NEW_TASK lets callers that are not activities, such as a service or application context,
        // start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Called once the source is ready. It starts playback, stops the blinking wait text and shows
     * the controls again for five seconds.
     */
    public void onPrepared(MediaPlayer vp) 
    {
        Log.i("MIGUEL","onPrepared Player");
        myVideoView.start();
        if(AnVideoView.loadingThread != null)
        AnVideoView.loadingThread.interrupt();
        mLoading.setVisibility(View.GONE);
        mediaController.show(5000);
    }

    public void onCompletion(MediaPlayer mp) 
    {
        // Finishing the video leaves the activity through onBackPressed, which also stops the
        // blink and pauses.
        onBackPressed();
    }

    public void onStop()
    {
        Log.i("MIGUEL","onStop");
        if(AnVideoView.loadingThread != null)
        {
            AnVideoView.loadingThread.interrupt();
        }
        if(mLoading != null)
        {
            mLoading.setVisibility(View.GONE);
        }
        if(myVideoView != null)
        {
            myVideoView.pause();
        }
        super.onStop();
    }

    public void onPause()
    {
        Log.i("MIGUEL","onPause");
        if(AnVideoView.loadingThread != null)
        {
            AnVideoView.loadingThread.interrupt();
        }
        if(mLoading != null)
        {
            mLoading.setVisibility(View.GONE);
        }
        if(myVideoView != null)
        {
            myVideoView.pause();
        }
        if(myVideoView != null)
        {
            // The position is read after the pause and is kept in the static field until onResume
            // or the next onCreate.
            stopPosition = myVideoView.getCurrentPosition();
        }
        Log.i("MIGUEL","onPause stopPosition "+stopPosition);
        super.onPause();
    }

    public void onBackPressed()
    {
        Log.i("MIGUEL","onBackPressed");
        if(AnVideoView.loadingThread != null)
        {
            AnVideoView.loadingThread.interrupt();
        }
        if(mLoading != null)
        {
            mLoading.setVisibility(View.GONE);
        }
        if(myVideoView != null)
        {
            myVideoView.pause();
        }
        // The player is paused and the loading thread interrupted before the default back handling
        // closes the activity.
        super.onBackPressed();
    }

    public void onResume()
    {
        Log.i("MIGUEL","onResume");
        super.onResume();
        if(myVideoView != null)
        {
            Log.i("MIGUEL","onResume 1 stopPosition "+stopPosition);
            // onResume also runs right after onCreate, when stopPosition is 0, so a fresh video
            // starts from the beginning. VideoView holds a start request made before preparation
            // until the video is ready.
            myVideoView.seekTo(stopPosition);
            myVideoView.start();
        }
        // Clears the red highlight from a download click when the user returns to the activity.
        if(downloadvideo != null) downloadvideo.setBackgroundColor(0);
    }
}
