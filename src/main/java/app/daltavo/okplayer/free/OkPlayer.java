/*
 * Plays one video in a VideoView after RetrieveUrlTask turns the intent's source into an SLink.
 * The source is the intent's data when present, otherwise the "url" extra. onFinish builds okVideo
 * from the SLink and the app's headers, then starts playback, or reports the movie if a movie (one
 * with an "id") resolves to nothing playable. A playback error triggers at most one more
 * resolution of okVideo's link, and only if the task called onRetry; after that a movie is
 * reported as dead. The Wifi Sharing and Download menu items act only once okVideo has been set.
 */
package app.daltavo.okplayer.free;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a phone video (extra "url", a file path) or a movie (the intent's data, with extras
 * "title" and "id") once RetrieveUrlTask has resolved it, and offers Wifi Sharing and Download.
 */
public class OkPlayer extends AppCompatActivity implements LoaderUrlToUIListener {
    /**
     * Fixed port of the Wifi Sharing server; the server and the address shown in the dialog are
     * both built on it, so they always agree.
     */
    public static final int WIFI_SHARING_PORT = 8089;
    String TAG = "OkPlayer";
    VideoView videoView;
    OkVideo okVideo;
    String title;
    String id;
    // Set from the task's thread when resolving SLink.Link again may help; taken once per video.
    volatile boolean canRetry = false;
    /**
     * Guards the single extra resolution and is never reset, so a second error on the same screen
     * reports the movie or falls through instead.
     */
    boolean retried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        title = getIntent().getStringExtra("title");
        id = getIntent().getStringExtra("id");
        Uri data = getIntent().getData();
        String source = data != null ? data.toString() : getIntent().getStringExtra("url");
        getSupportActionBar().setTitle(title);

        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.log(TAG, "onError what=" + what + " extra=" + extra);
                if (canRetry && !retried) {
                    retried = true;
                    // okVideo is already set here because setVideoURI is only called from
                    // onFinish, so errors come after it; the new task's onFinish replaces okVideo
                    // and restarts the VideoView.
                    new RetrieveUrlTask(OkPlayer.this, OkPlayer.this).execute(okVideo.getLink());
                } else if (id != null) {
                    deadLink();
                } else {
                    // A phone video: the VideoView says it can't play it.
                    return false;
                }
                // true marks the error as handled for the MediaPlayer in both the retry branch and
                // the report branch.
                return true;
            }
        });
        new RetrieveUrlTask(this, this).execute(source);
    }

    @Override
    public void onFinish(SLink sLink) {
        // Only non-null values are copied, so the map given to the VideoView and kept in okVideo
        // for Wifi Sharing never holds a null value.
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, String> header : ((OkApp) getApplication()).appHeaders.entrySet()) {
            if (header.getValue() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        okVideo = new OkVideo();
        okVideo.setLink(sLink.Link);
        okVideo.setLinkPlaying(sLink.LinkPlaying);
        okVideo.setTitle(title);
        okVideo.setType(String.valueOf(sLink.Type));
        okVideo.setHeader(headers);
        // A phone video (no id) goes on to the VideoView even with an empty link; only a movie is
        // reported, and before playback starts.
        if (sLink.LinkPlaying.isEmpty() && id != null) {
            deadLink();
            return;
        }
        videoView.setVideoURI(Uri.parse(sLink.LinkPlaying), headers);
        videoView.start();
    }

    @Override
    public void onRetry() {
        canRetry = true;
    }

    /** The movie's link gives nothing to play: DM reports it, and the movies list refreshes when shown again. */
    void deadLink() {
        ((OkApp) getApplication()).getDm().setEmptyUrl(id);
        Toast.makeText(this, "This movie can't be played, its link is reported", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before onFinish there is nothing to share or download, so both items fall to the default
        // handling.
        if (okVideo == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.wifiSharing) {
            shareOverWifi();
            return true;
        }
        if (item.getItemId() == R.id.download) {
            Utils.downloading(this, "Download", title, okVideo.getLinkPlaying());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void shareOverWifi() {
        String link = okVideo.getLinkPlaying();
        try {
            WifiSharing server = WifiSharing.getInstance(WIFI_SHARING_PORT);
            // WifiSharing proxies what contains "http" and serves anything else as a file.
            if (link.contains("http")) {
                server.setMediaUrl(Uri.parse(link), okVideo.getHeader());
            } else {
                server.setMediaUrl(link);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Wifi Sharing can't start: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The int IP is formatted as dotted IPv4, and the dialog shows it joined with the fixed
        // port.
        String address = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        DialogUtils.showWifiSharingDialog(this, address + ":" + WIFI_SHARING_PORT, title);
    }
}
