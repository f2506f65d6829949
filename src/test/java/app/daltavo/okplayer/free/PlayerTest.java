/*
 * Robolectric tests of resolving and playing links: RetrieveUrlTask and Utils against pages from a
 * loopback server, OkPlayer's retry and dead-link report, Wifi Sharing serving a file or proxying
 * a link, and Download. Handlers record what the app sent, every server started is stopped after
 * its test, and waitFor lets the task's result reach the main thread.
 */
package app.daltavo.okplayer.free;

import static app.daltavo.okplayer.free.Fixtures.dbValue;
import static app.daltavo.okplayer.free.Fixtures.encode;
import static app.daltavo.okplayer.free.Fixtures.respond;
import static app.daltavo.okplayer.free.Fixtures.server;
import static app.daltavo.okplayer.free.Fixtures.url;
import static app.daltavo.okplayer.free.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final OkApp app = (OkApp) RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts onRetry calls from resolve's listener across one test.
     */
    private final AtomicInteger retries = new AtomicInteger();

    @After
    public void stopServers() {
        // Stops every server the test started, whether it passed or failed, with no delay.
        for (HttpServer server : servers) server.stop(0);
    }

    private HttpServer site(com.sun.net.httpserver.HttpHandler handler) throws Exception {
        HttpServer site = server(handler);
        servers.add(site);
        return site;
    }

    private OkPlayer play(Intent intent) throws Exception {
        // setClass points the test's bare intent at OkPlayer; okVideo appears only once onFinish
        // has run.
        OkPlayer player = buildActivity(OkPlayer.class, intent.setClass(app, OkPlayer.class)).setup().get();
        waitFor(() -> player.okVideo != null);
        return player;
    }

    private SLink resolve(String link) throws Exception {
        SLink[] result = {null};
        // Runs the task with its own listener, so a resolution is checked without an activity:
        // onFinish keeps the SLink and onRetry counts calls.
        new RetrieveUrlTask(app, new LoaderUrlToUIListener() {
            @Override
            public void onFinish(SLink sLink) {
                result[0] = sLink;
            }

            @Override
            public void onRetry() {
                retries.incrementAndGet();
            }
        }).execute(link);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static HttpURLConnection get(String link, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // The connection opens lazily; getResponseCode or getHeaderField sends the request with
        // the optional header.
        if (header != null) connection.setRequestProperty(header, value);
        return connection;
    }

    @Test
    public void playsAHostedLinkWithTheCookieItsPageSet() throws Exception {
        HttpServer site = site(exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            // The 18 entry is URL-encoded and the 22 entry is plain; the player must pick the 22
            // one and pass the page's cookie as a header.
            respond(exchange, 200, "<p>18|http%3A%2F%2F127.0.0.1%2Fsd.mp4,22|http://127.0.0.1/hd.mp4,</p>");
        });
        OkPlayer player = play(new Intent().setData(Uri.parse(url(site, "/drive.google.com/file/d/1"))).putExtra("title", "One"));
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals("http://127.0.0.1/hd.mp4", ReflectionHelpers.getField(video, "mUri").toString());
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        // The header map reaches the VideoView with the key "cookie" in lower case and the page's
        // Set-Cookie value.
        assertEquals("session=abc", headers.get("cookie"));
        assertEquals("One", player.getSupportActionBar().getTitle());
        // With the cookie cleared, saveCookie2 must fetch the page again to store session=abc.
        app.setCookie("");
        Utils.saveCookie2(url(site, "/drive.google.com/file/d/1"), app);
        assertEquals("session=abc", app.getCookie());
    }

    @Test
    public void pageMarkersPreferFullHdThenHdThenSd() throws Exception {
        // A one-slot array the handler reads on each request, so one server can answer with
        // changing pages.
        String[] page = {""};
        String link = url(site(exchange -> respond(exchange, 200, page[0])), "/page");
        page[0] = "<p>18|sd,22|hd,37|full,</p>";
        // 37 wins over 22 and 18; without 37, 22 wins; with 18 alone, that one is used.
        assertEquals("full", Utils.getVideoDrive3(link, app));
        page[0] = "<p>18|sd,22|hd,</p>";
        assertEquals("hd", Utils.getVideoDrive3(link, app));
        // The page holds %3D and a backslash-u0026 escape; decoding turns them into "=" and "&",
        // giving sd=1&b.
        page[0] = "<p>18|sd%3D1\\u0026b,</p>";
        assertEquals("sd=1&b", Utils.getVideoDrive3(link, app));
        // getVideoDrive4 packs the stream as STREAM=<marker>|<link> and the header as
        // _AND_HEADER=cookie|<value>; the value is empty here.
        assertEquals("STREAM=18|sd=1&b_AND_HEADER=cookie|", Utils.getVideoDrive4(link, app));
        page[0] = "<p>no video</p>";
        assertEquals("", Utils.getVideoDrive3(link, app));
        assertEquals("", Utils.getVideoDrive4(link, app));
    }

    @Test
    public void linkMarkersResolveThroughTheSite() throws Exception {
        // One handler plays three roles: /drive answers a page with a marker, /still an empty 200
        // page, and any other path a 302 with a cookie to a URL built from the path.
        HttpServer site = site(exchange -> {
            String path = exchange.getRequestURI().toString();
            if (path.startsWith("/drive")) {
                respond(exchange, 200, "<p>22|http://127.0.0.1/drive.mp4,</p>");
                return;
            }
            if (path.startsWith("/still")) {
                respond(exchange, 200, "");
                return;
            }
            exchange.getResponseHeaders().add("Set-Cookie", "photo=1");
            // Non-word characters are removed from the path: /photo gives movedphoto.mp4, and
            // /lh3.google?v=m18 gives movedlh3googlevm18.mp4.
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/moved" + path.replaceAll("\\W", "") + ".mp4");
            respond(exchange, 302, "");
        });
        // The prefix is followed by the encrypted URL; trim drops the line break that
        // Base64.DEFAULT ends its text with.
        SLink drive = resolve("GoogleDrive=" + encode(url(site, "/drive")).trim());
        assertEquals("http://127.0.0.1/drive.mp4", drive.LinkPlaying);
        // Link keeps the decoded page URL, which is what onError resolves again; LinkPlaying is
        // the marker's video.
        assertEquals(url(site, "/drive"), drive.Link);
        // Resolving this kind of link calls onRetry once, which lets OkPlayer try once more after
        // an error.
        assertEquals(1, retries.get());

        SLink photo = resolve("GooglePhoto=" + encode(url(site, "/photo")).trim());
        assertEquals("http://127.0.0.1/movedphoto.mp4", photo.LinkPlaying);
        // GooglePhoto= links follow the redirect and come back with Type 3.
        assertEquals(3, photo.Type);
        // A 200 with no Location leaves the link itself as the playing link.
        assertEquals(url(site, "/still"), resolve("GooglePhoto=" + encode(url(site, "/still")).trim()).LinkPlaying);
        // A plain URL whose path holds appmoviehd, or lh3.google as below, is also followed
        // through its redirect; a plain URL without such text is returned unchanged.
        assertEquals("http://127.0.0.1/movedappmoviehd.mp4", resolve(url(site, "/appmoviehd")).LinkPlaying);

        SLink lh3 = resolve(url(site, "/lh3.google?v=m18"));
        assertEquals("http://127.0.0.1/movedlh3googlevm18.mp4", lh3.LinkPlaying);
        // Following the redirect stores its photo=1 cookie in the app.
        assertEquals("photo=1", app.getCookie());

        assertEquals("http://127.0.0.1:1/plain.mp4", resolve("http://127.0.0.1:1/plain.mp4").LinkPlaying);
    }

    @Test
    public void aLinkThatFailsToDecodeResolvesToNothing() throws Exception {
        // Text that is not cipher text makes decoding fail; the task then returns an empty playing
        // link, and for GoogleDrive= the Link "no play".
        SLink drive = resolve("GoogleDrive=not-a-cipher-text");
        assertEquals("", drive.LinkPlaying);
        assertEquals("no play", drive.Link);
        SLink photo = resolve("GooglePhoto=not-a-cipher-text");
        assertEquals("", photo.LinkPlaying);
        assertEquals("", resolve("GoogleDriveDownload=not-a-cipher-text").LinkPlaying);
    }

    @Test
    public void driveDownloadConfirmsWithTheWarningCookieAndFollowsTheRedirect() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // First request: a page with a download_warning cookie. Second, with confirm= and that
        // cookie: a 302 to the video. Third: the video itself.
        HttpServer site = site(exchange -> {
            String path = exchange.getRequestURI().toString();
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            if (path.startsWith("/video")) {
                exchange.getResponseHeaders().add("Content-Type", "video/mp4");
                respond(exchange, 200, "video");
            } else if (path.contains("confirm=")) {
                exchange.getResponseHeaders().add("Set-Cookie", "done=1");
                exchange.getResponseHeaders().add("Location", "/video.mp4");
                respond(exchange, 302, "");
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "download_warning_1=tok9");
                respond(exchange, 200, "<p>too large to scan</p>");
            }
        });
        assertEquals(url(site, "/video.mp4"), Utils.getVideoDriveDownload(url(site, "/uc?export=download&id=7"), app));
        // The second request appends &confirm= with the cookie's value tok9 and sends the cookie
        // back.
        assertEquals("/uc?export=download&id=7&confirm=tok9 download_warning_1=tok9", seen.get(1));
        assertTrue(app.getCookie().contains("done=1"));
        // A link that answers with video straight away comes back with &confirm= and an empty
        // token appended.
        assertEquals(url(site, "/video.mp4?id=2&confirm="), Utils.getVideoDriveDownload(url(site, "/video.mp4?id=2"), app));
    }

    @Test
    public void aFailedPlayResolvesOnceMoreThenReportsTheDeadLink() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer site = site(exchange -> {
            hits.incrementAndGet();
            respond(exchange, 200, "<p>22|http://127.0.0.1/v.mp4,</p>");
        });
        // DM must hold m_5 so that the dead-link report flags it and writes c/m_5.
        FirebaseDatabase.getInstance().getReference().child("a").child("m_5").setValue(encode("Five"));
        app.getDm().loadSupportData();
        shadowOf(Looper.getMainLooper()).idle();

        OkPlayer player = play(new Intent().setData(Uri.parse(url(site, "/drive.google.com/file/d/5")))
                .putExtra("title", "Five").putExtra("id", "m_5"));
        OkVideo first = player.okVideo;
        MediaPlayer.OnErrorListener onError = shadowOf((VideoView) player.findViewById(R.id.videoView)).getOnErrorListener();
        // onError is called directly; onRetry set canRetry during resolution, so the first error
        // resolves the link again, giving a second page hit and a new okVideo.
        assertTrue(onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        waitFor(() -> player.okVideo != first);
        assertEquals(2, hits.get());
        assertFalse(player.isFinishing());

        // The second error finds retried set and an id present, so the player reports the dead
        // link and finishes without fetching again.
        assertTrue(onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(player.isFinishing());
        assertEquals(2, hits.get());
        assertEquals("Five", AES256Cipher.AES_Decode((String) dbValue("c/m_5"), Constants.PRIVATE_KEY));
    }

    @Test
    public void wifiSharingServesThePlayingFileAndShowsItsAddress() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), "0123456789".getBytes());
        // A phone video: the "url" extra is a file path, so WifiSharing serves it as a file rather
        // than proxying it.
        OkPlayer player = play(new Intent().putExtra("url", file.getPath()).putExtra("title", "clip"));
        shadowOf(player).clickMenuItem(R.id.wifiSharing);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String address = "0.0.0.0:" + OkPlayer.WIFI_SHARING_PORT;
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(address));
        // The path asked for does not matter; the root answers with the whole file.
        HttpURLConnection connection = get("http://127.0.0.1:" + OkPlayer.WIFI_SHARING_PORT + "/", null, null);
        assertEquals(200, connection.getResponseCode());
        assertEquals("0123456789", new String(connection.getInputStream().readAllBytes()));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://" + address, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void wifiSharingAnswersItsEtagAndProxiesRangesWithTheHeaders() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), "0123456789".getBytes());
        WifiSharing sharing = WifiSharing.getInstance(OkPlayer.WIFI_SHARING_PORT);
        sharing.setMediaUrl(file.getPath());
        String shared = "http://127.0.0.1:" + OkPlayer.WIFI_SHARING_PORT + "/movie";
        // A first request returns an ETag; sending it back in If-None-Match yields 304.
        String etag = get(shared, null, null).getHeaderField("ETag");
        assertNotNull(etag);
        assertEquals(304, get(shared, "If-None-Match", etag).getResponseCode());
        // bytes=2-5 is inclusive: indexes 2 to 5 of "0123456789" are "2345", with Content-Range
        // bytes 2-5/10.
        HttpURLConnection part = get(shared, "Range", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", new String(part.getInputStream().readAllBytes()));

        List<String> seen = new ArrayList<>();
        HttpServer site = site(exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("Range") + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Content-Range", "bytes 2-5/10");
            respond(exchange, 206, "2345");
        });
        // Setting a URL makes the same server proxy it, adding the given cookie header.
        sharing.setMediaUrl(Uri.parse(url(site, "/movie.mp4")), Collections.singletonMap("cookie", "k=v"));
        HttpURLConnection connection = get(shared, "Range", "bytes=2-5");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 2-5/10", connection.getHeaderField("Content-Range"));
        assertEquals("2345", new String(connection.getInputStream().readAllBytes()));
        // Exactly one upstream request, carrying the client's Range and the cookie, while the 206
        // status and Content-Range pass through to the client.
        assertEquals("[bytes=2-5 k=v]", seen.toString());
    }

    @Test
    public void downloadQueuesThePlayingVideoWithTheCookie() throws Exception {
        app.setCookie("k=v");
        // The plain link is played as it is, so the download takes it unchanged.
        OkPlayer player = play(new Intent().setData(Uri.parse("http://127.0.0.1:1/movie.mp4")).putExtra("title", "Big: Movie?"));
        shadowOf(player).clickMenuItem(R.id.download);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://127.0.0.1:1/movie.mp4", shadowOf(request).getUri().toString());
        // The title's ":" and "?" are dropped: "Big: Movie?" becomes the file name Big Movie.mp4
        // under Download/OkPlayer/Download.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/OkPlayer/Download/Big Movie.mp4"));
        // The app's cookie goes along as a Cookie request header.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "k=v")));

        // This call adds no request, so the count stays at 1.
        Utils.downloading(player, "Download", "short", "http://a");
        assertEquals(1, downloads.getRequestCount());
    }
}
