/*
 * Lists the videos found in the device's MediaStore and opens the chosen one in OkPlayer. onCreate
 * wires the views, shows a button to SupportActivity when any package in a fixed list is
 * installed, sets up a banner ad, and starts LoadingData once read access to storage is granted,
 * asking for it otherwise. LoadingData runs initialization on a background thread to fill mData
 * from a MediaStore cursor, then on the main thread builds a VideoAdapter over mData and sets the
 * click handler. Stopping the activity cancels the task, and the cancel flag makes onResume start
 * a fresh one.
 */
package app.daltavo.okplayer.free;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.apache.commons.lang3.math.NumberUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    String TAG = "MainActivity";
    ListView videolist;
    /**
     * Null until a scan finds at least one video; each such scan replaces it with a new list.
     */
    ArrayList<VideoItem> mData=null;
    LoadingData loadingData;
    OkApp mApp;
    String thumbPath;
    String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA ,
            MediaStore.Video.Thumbnails.VIDEO_ID };
    VideoAdapter mAdapter;
    ProgressBar loadingBar;
    /**
     * Set by LoadingData.onCancelled and cleared when a new LoadingData is built; onResume reloads
     * only while it is true.
     */
    Boolean isLoadingCancel = false;
    private Cursor videoCursor;
    private int videoColumnIndex;
    AdView adView;
    FrameLayout mainAdv;
    private InterstitialAd mInterstitial;
    RelativeLayout frm_main;
    private SearchView searchView;
    private AppEventsLogger logger;
    private Button supportButton;
    int count;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logger = AppEventsLogger.newLogger(this);
        supportButton = findViewById(R.id.supportButton);
        frm_main = findViewById(R.id.mainLayout);
        videolist = findViewById(R.id.videoList);
        loadingBar = findViewById(R.id.loadingData);
        mApp = (OkApp)getApplication();
        // Each check asks PackageManager for one package. If any of the nine is installed, an
        // in_support event is logged and the support button is shown; otherwise the button keeps
        // its layout state.
        boolean caminmaster = checkAppInstall("com.moonactive.coinmaster");
        boolean capokemon = checkAppInstall("com.nianticlabs.pokemongo");
        boolean caffree = checkAppInstall("com.dts.freefireth");
        boolean carobux = checkAppInstall("com.roblox.client");
        boolean caminecraft = checkAppInstall("com.mojang.minecraftpe");
        boolean camineclaftpe = checkAppInstall("com.mojang.minecrafttrialpe");
        boolean cdokkan =  checkAppInstall("com.foxnextgames.m3");
        boolean cdbzww = checkAppInstall("com.bandainamcogames.dbzdokkanww");
        boolean capubg = checkAppInstall("com.tencent.ig");
        if(caminmaster || capokemon || caffree || carobux || caminecraft || camineclaftpe || capubg || cdbzww || cdokkan){
            logger.logEvent("in_support");
            supportButton.setText("GO TO MOVIES");
            supportButton.setVisibility(View.VISIBLE);
            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logEvent("view_support");
                    Intent vIntent = new Intent(MainActivity.this,SupportActivity.class);
                    startActivity(vIntent);
                }
            });
        }
        // getSupportActionBar returns null when the theme has no action bar, and these calls would
        // then throw.
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setTitle("Videos");


        // With read access already granted the list loads at once. Otherwise request code 1 asks
        // for read and write together, and onRequestPermissionsResult starts the load only if the
        // first result, read, is granted.
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        DebugLog.log(TAG, "permissionCheck==" + permissionCheck);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            loadingData = new LoadingData(this);
            loadingData.execute();
        }else{
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

        }

        // Write access is only checked and logged here; nothing below depends on the result.
        permissionCheck = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DebugLog.log(TAG, "permissionCheckWrite==" + permissionCheck);


        setupAdv();

    }
    /**
     * Returns true when PackageManager knows the package; NameNotFoundException means it is not
     * installed.
     */
    private boolean checkAppInstall(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadingData = new LoadingData(this);
                    loadingData.execute();
                } else {

                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();

                }
                break;
            case 2:
                // Code 2 only reports, with a toast either way, whether writing was granted.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this,"Allowed to write in your storage",Toast.LENGTH_LONG).show();

                else  Toast.makeText(this,"The app was not allowed to write in your storage",Toast.LENGTH_LONG).show();
                break;

        }
    }

    @Override
    protected void onResume() {

        // Reloads only after an earlier task was cancelled. A fresh LoadingData is built because
        // an AsyncTask can be executed only once.
        if(isLoadingCancel){
            if(loadingData != null)
                loadingData.cancel(true);
            loadingData = new LoadingData(this);
            loadingData.execute();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {


        super.onStart();
    }
    @Override
    protected void onStop() {
        // Cancelling a running task calls onCancelled, which sets isLoadingCancel so the next
        // onResume reloads. If the task has already finished, cancel has no effect and no reload
        // follows.
        if(loadingData != null)
            loadingData.cancel(true);
        super.onStop();
    }

    /**
     * Must be built on the main thread, because the constructor shows the progress bar and clears
     * the cancel flag. doInBackground scans MediaStore. onPostExecute, which is skipped when the
     * task is cancelled, hides the bar and fills the list.
     */
    public class LoadingData extends AsyncTask<String,Void,Boolean>{
        private Activity activity;
        public LoadingData(Activity activity){
            this.activity = activity;
            loadingBar.setVisibility(View.VISIBLE);
            isLoadingCancel = false;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            // initialization writes mData and videoCursor from this background thread;
            // onPostExecute reads mData only after it returns.
            initialization();
            return true;
        }
        @Override
        protected void onCancelled() {
            DebugLog.log("LoadingData", "onCancelled");
            isLoadingCancel = true;
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {

            loadingBar.setVisibility(View.GONE);

            // With no videos the bar is hidden and the list keeps whatever adapter it had.
            if(mData != null && mData.size()>0) {
                mAdapter = new VideoAdapter(activity);
                mAdapter.setData(mData);

                videolist.setAdapter(mAdapter);

                videolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        logger.logEvent("view_sd_card");

                        Intent intent = new Intent(MainActivity.this, OkPlayer.class);
                        // The row position is used as an index into mData, read at click time, so
                        // after a reload the current list is used.
                        intent.putExtra("url", mData.get(position).path);
                        intent.putExtra("title", mData.get(position).title);
                        startActivity(intent);
                    }

                });

            }


        }
    }

    /**
     * Adds a smart banner to advLayout when that view exists, and hides the container if the ad
     * fails to load.
     */
    public void setupAdv(){
        DebugLog.log(TAG, "setupAdv");
        mainAdv = findViewById(R.id.advLayout);
        if(mainAdv!=null){
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
            adView.setAdSize(AdSize.SMART_BANNER);

            mainAdv.addView(adView);

            adView.loadAd(adRequestBuilder.build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    DebugLog.log(TAG, "setupLoadBanner onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DebugLog.log(TAG, "setupLoadBanner onAdFailedToLoad errorCode==" + errorCode);
                    mainAdv.setVisibility(View.GONE);
                }

                @Override
                public void onAdLeftApplication() {
                    DebugLog.log(TAG, "setupLoadBanner onAdLeftApplication");
                }

                @Override
                public void onAdLoaded() {
                    DebugLog.log(TAG, "setupLoadBanner onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    DebugLog.log(TAG, "setupLoadBanner onAdOpened");
                }
            });
        }
    }
    /**
     * Opens the system Downloads screen through the ACTION_VIEW_DOWNLOADS intent.
     */
    public void showDownload() {
        Intent i= new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
    }
    /**
     * Queues a download of a fixed remote file into the public Downloads folder under a fixed file
     * name. From HONEYCOMB on it is also scanned as media, and a notification stays after
     * completion.
     */
    public void showTestLink(){
        Uri uri = Uri.parse("https://lh3.googleusercontent.com/xlv9D-2DxrGKf6B-dQMuKFmeXybtvFhCLFtqn1_ltdE0HDFMcDti1W1QAyI_rfzBYZvynIUsFY94HIxyf9CLiMNKMb9B4OCm=m18");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "name-of-the-file.mp4");
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);

    }

    /**
     * Row data for the list. Every field is text: size is already formatted by getFileSize, and
     * solution holds width x height.
     */
    public class VideoItem{
        public String title;
        public String size;
        public String solution;
        public String path;
        public String image;
        public String id;
    }

    /**
     * Picks the largest 1024-based unit not above size with a base-1024 logarithm, then keeps at
     * most one decimal. Example: 1536 gives log1024 of about 1.06, so group 1 and 1536/1024 = 1.5,
     * returning "1.5 KB"; 500 gives group 0 and "500 B". Zero or negative input returns "0" with
     * no unit.
     */
    public String getFileSize(long size) {

        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};

        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

    }

    /**
     * Runs on the LoadingData background thread. Queries all external videos for six columns with
     * no filter or sort order, then walks the cursor from its last row to its first to build a new
     * mData.
     */
    private void initialization(){
        System.gc();
        videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME ,
                MediaStore.Video.VideoColumns.SIZE ,
                MediaStore.Video.VideoColumns.WIDTH ,
                MediaStore.Video.VideoColumns.HEIGHT },null,null, null);

        // A null cursor counts as zero rows, which leaves mData as it was.
        int count = videoCursor!=null?videoCursor.getCount():0;
        DebugLog.log("initialization","count ="+count);
        if(count > 0){
            mData= new ArrayList<VideoItem>();
            // newest entries first
            for(int i = --count; i >= 0; i--){
                VideoItem item = new VideoItem();
                videoCursor.moveToPosition(i);

                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the projection above.
                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                item.path = videoCursor.getString(videoColumnIndex);

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                item.title = videoCursor.getString(videoColumnIndex);

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE);
                // SIZE is read as text and parsed; a null or empty value counts as 0.
                long size = NumberUtils.toLong(videoCursor.getString(videoColumnIndex));
                item.size = getFileSize(size);

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH);
                // Width and height are read as text, so a null value shows as "null"; 1920 and
                // 1080 give "1920x1080".
                String width = videoCursor.getString(videoColumnIndex);

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT);
                item.solution  = width +"x"+videoCursor.getString(videoColumnIndex);


                // Each video's image is produced during the scan, so the list appears only after
                // every row is done.
                item.image = Utils.createdImage(this,item.path,item.title);
                DebugLog.log("initialization","item.thumbPath "+item.image);

                mData.add(item);

            }

        }
        // Closed after a normal scan, including one that found no rows.
        if (videoCursor != null) videoCursor.close();

    }
}
