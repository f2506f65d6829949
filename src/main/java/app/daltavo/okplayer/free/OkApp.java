/*
 * Process-wide application object. MultiDex is installed as soon as the base context is attached.
 * Then onCreate starts the ads SDK, creates the single DM that activities reach through getDm, and
 * configures the shared ImageLoader. It also holds appHeaders, a cookie and user-agent map that
 * any code holding the application can set and read.
 */
package app.daltavo.okplayer.free;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Map;

public class OkApp extends Application {
    String TAG = "OkPlayerApp";
    private DM dm;

    /**
     * Sets up the ImageLoader singleton with one download thread at priority 3 (below the normal
     * 5) and a 5 MB memory cache (5 * 1048576 = 5,242,880 bytes). The disk cache holds 50 MB in at
     * most 500 files named by MD5 hash, memory keeps one size per image, and tasks run
     * first-in-first-out.
     */
    public static void initImageLoader(Context c) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
                .threadPriority(3).threadPoolSize(1)
                .memoryCacheSize(5 * 1048576).discCacheSize(50 * 1048576)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).discCacheFileCount(500)
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // DM is built here, so getDm returns null before onCreate has run.
        dm = new DM(getBaseContext());
        initImageLoader(this.getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }

    /**
     * Values are stored under the lowercase keys "cookie" and "user-agent". A getter returns null
     * until its setter has run, and setting null stores null.
     */
    public Map<String,String> appHeaders = new HashMap<>();

    public String getCookie()
    {
        DebugLog.log(TAG,"getCookie set=="+(appHeaders.get("cookie") != null));
        return appHeaders.get("cookie");
    }
    public String getUserAgent()
    {
        DebugLog.log(TAG,"getUserAgent=="+appHeaders.get("user-agent"));
        return appHeaders.get("user-agent");
    }

    public void setCookie(String cookie)
    {
        DebugLog.log(TAG,"setCookie cookie set=="+(cookie != null));
        appHeaders.put("cookie",cookie);
    }

    public void setUserAgent(String agent)
    {
        DebugLog.log(TAG,"setUserAgent agent=="+agent);
        appHeaders.put("user-agent",agent);
    }

    public DM getDm(){
        return this.dm;
    }
}
