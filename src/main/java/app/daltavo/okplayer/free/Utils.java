/*
 * Helpers for a video player: they fetch pages with URLConnection or Jsoup, pull stream links out
 * of the page text, queue downloads with DownloadManager and make cached video thumbnails. Cookies
 * are the shared state. getStringHtml, getVideoDrive4 and debugCookie install a new process-wide
 * CookieManager, and saveCookie2 reads whichever manager is the default at that moment.
 * getStringHtml, saveCookie, saveCookie2 and getVideoDriveDownload pass a flattened cookie string
 * to the application object's setCookie. downloading sends that stored string as the Cookie
 * header, so a download carries whatever cookies the last of those calls stored.
 */
package app.daltavo.okplayer.free;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Desktop browser User-Agent sent by getStringHtml and getVideoDrive4; it is public and not
     * final, so changing it affects every later fetch by those two.
     */
    public static String appUserAgent =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36";

    /**
     * Returns the path of title with ".mp4" replaced by ".jpg", under OkPlayer/Image/Cache. The
     * thumbnail is made from the video at videoPath only when that file does not exist yet, so an
     * existing file is reused. The path is returned even if writing failed, and no file is left.
     */
    public static String createdImage(Context context, String videoPath, String title) {
        // The result of mkdirs is not checked; if the folder can't be made, opening the stream
        // below throws and the catch handles it.
        File cacheDir = new File(getExternalImageDir(context).getAbsolutePath() + File.separator + "Cache");
        cacheDir.mkdirs();
        // String.replace changes every ".mp4" in the title, so "a.mp4" gives "a.jpg", while a
        // title without ".mp4", such as "clip.mkv", is used unchanged.
        File imageFile = new File(cacheDir, title.replace(".mp4", ".jpg"));
        if (!imageFile.exists()) {
            // createVideoThumbnail returns null when no frame can be read; compress then throws a
            // NullPointerException, which the catch below handles.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // An empty file would pass for a thumbnail from now on; the next scan tries again.
                imageFile.delete();
            }
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * getUniqueFileName drops each of these characters from a name; the dot is not among them, so
     * extensions survive.
     */
    private static final String FILE_NAME_RESERVED = "|\\?*#<\":>+[]/'";

    public static void debugCookie() {
        // Installs a new, empty CookieManager as the process default, so the log shows this new
        // store, and later saveCookie2 calls read it instead of the manager a page fetch
        // installed.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        try {
            String cookies = cookieManager.getCookieStore().getCookies().toString().replace("[", "").replace("]", "");
            DebugLog.log("Utils", "google debugCookie cookies==" + cookies);
        } catch (Exception e) {
            DebugLog.log("Utils", "google debugCookie err==" + e);
        }
    }

    public static String decodeVideoDrive(String videoDrive) throws UnsupportedEncodingException {
        // URLDecoder turns %XX into characters and '+' into a space; a '%' not followed by two hex
        // digits throws IllegalArgumentException, which reaches the caller.
        String decoded = URLDecoder.decode(videoDrive, "UTF-8");
        DebugLog.log("decodeVideoDrive== ", decoded);
        return decoded.replace("\\u003d", "=").replace("\\u0026", "&");
    }

    public static String deleteDriveID(String driveLink) throws UnsupportedEncodingException {
        String link = driveLink;
        // Cut off everything from the "&driveid=" parameter on
        if (driveLink.lastIndexOf("&driveid=") > 0) {
            // lastIndexOf > 0 only tests that the marker occurs somewhere after position 0, while
            // indexOf cuts at its first occurrence: "v?id=1&driveid=2&x=3" gives "v?id=1".
            link = driveLink.substring(0, driveLink.indexOf("&driveid="));
        }
        return link;
    }

    /**
     * Queues url for download to OkPlayer/<foldername>/<title>.mp4 in the public Download directory
     * (since Android 10 DownloadManager takes only the standard public directories).
     * Null URLs and URLs of 10 characters or fewer are ignored without notice. Both names are
     * stripped of reserved characters first.
     */
    public static void downloading(Context context, String foldername, String title, String url) {
        if (url != null && url.length() > 10) {
            try {
                title = getUniqueFileName(title);
                foldername = getUniqueFileName(foldername);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Sends the cookie string stored earlier by a page fetch or saveCookie call; if
                // the application object is not an OkApp, the cast throws and the catch shows the
                // failure toast.
                request.addRequestHeader("Cookie", ((OkApp) context.getApplicationContext()).getCookie());
                File file = new File(getExternalDownloadDir(context).getAbsolutePath() + File.separator + foldername);
                file.mkdirs();
                // setNotificationVisibility needs API 11, so on older devices the request gets no
                // title, description or completion notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.setDescription("Downloading");
                    request.setTitle(title);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                String path = "/OkPlayer/" + foldername + "/" + title + ".mp4";
                Toast.makeText(context, "Download to: " + path, Toast.LENGTH_LONG).show();
                foldername = "OkPlayer/" + foldername;
                // Example: foldername "My:Show" and title "Ep 1?" become "MyShow" and "Ep 1",
                // giving OkPlayer/MyShow/Ep 1.mp4 in public Downloads. ".mp4" is always appended,
                // so the title "a.mp4" becomes "a.mp4.mp4".
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, foldername + "/" + title + ".mp4");
                downloadManager.enqueue(request);
            } catch (Exception e) {
                // Reached by any failure here, e.g. a URL scheme that DownloadManager.Request
                // rejects or an error from enqueue.
                Toast.makeText(context, "Can't not download this video", Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("NewApi")
    public static File getExternalDownloadDir(Context context) {
        String dir = "/OkPlayer" + File.separator + "Download";
        String baseDir = Environment.getExternalStorageDirectory().getPath();
        File downloadDir = new File(baseDir + dir);
        // The result of mkdirs is not checked, so the returned File may name a folder that does
        // not exist, e.g. when storage can't be written.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir;
    }

    @SuppressLint("NewApi")
    public static File getExternalImageDir(Context context) {
        // Same layout as getExternalDownloadDir but ending in Image; createdImage adds a Cache
        // folder below it.
        String dir = "/OkPlayer" + File.separator + "Image";
        String basePath = Environment.getExternalStorageDirectory().getPath();
        File downloadDir = new File(basePath + dir);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir;
    }

    public static String getStringHtml(String url, Context context) throws Exception {
        DebugLog.log(TAG, "google Jsoup getStringHtml " + url);
        CookieManager cookieManager = new CookieManager();
        // A fresh default manager is set before connecting, so URLConnection records this
        // response's Set-Cookie headers into it, and cookies from earlier fetches are no longer in
        // the default store.
        CookieHandler.setDefault(cookieManager);
        String html = "";
        try {
            URLConnection openConnection = new URL(url).openConnection();
            // Only the connect timeout is set; reading the body has no time limit.
            openConnection.setConnectTimeout(20000);
            openConnection.setRequestProperty("User-Agent", appUserAgent);
            // Reads with the platform default charset; readLine strips line breaks, so the lines
            // are joined with no separator.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
            bufferedReader.close();
            // The cookie list printed as "[a=1, b=2]" becomes "a=1, b=2" before it is stored.
            String cookies = cookieManager.getCookieStore().getCookies().toString().replace("[", "").replace("]", "");
            ((OkApp) context.getApplicationContext()).setCookie(cookies);
            DebugLog.log(TAG, "google Jsoup cookies==" + cookies);
            DebugLog.log(TAG, "google Jsoup html== " + stringBuilder.toString());
            html = stringBuilder.toString();
        } catch (Exception e) {
        }
        // On any failure (bad URL, timeout, HTTP error status) the catch is empty, html stays ""
        // and no cookie is stored.
        return html;
    }

    public static String getStringUrl(String url) {
        String decoded = "";
        try {
            URLConnection openConnection = new URL(url).openConnection();
            // Shorter connect timeout and a different User-Agent than getStringHtml.
            openConnection.setConnectTimeout(10000);
            openConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuilder.append(readLine);
            }
            bufferedReader.close();
            // The whole body is URL-decoded at once, e.g. "a%20b+c" becomes "a b c"; an invalid %
            // escape throws and the catch returns "".
            decoded = URLDecoder.decode(stringBuilder.toString(), "UTF-8");
            DebugLog.log("google getStringUrl str=  ", decoded);
        } catch (Exception e) {
            decoded = "";
        }
        return decoded;
    }

    public static String getUniqueFileName(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        // Keeps characters in order and drops reserved ones: "a/b:c?.mp4" gives "abc.mp4". A name
        // made only of reserved characters gives "", and a null name throws NullPointerException.
        for (Character c : name.toCharArray()) {
            if (FILE_NAME_RESERVED.indexOf(c) == -1) {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    public static String getVideoDrive3(String videoDrive, Context context) throws Exception {
        DebugLog.log("google getVideoDrive3 ", videoDrive);
        try {
            // getStringHtml also stores the page's cookies and returns "" on failure, in which
            // case no marker is found and the result is "".
            String html = getStringHtml(videoDrive, context);
            DebugLog.log("google 1111 ", html);
            String link1080p = "";
            if (html.lastIndexOf("37|") > 0) {
                int start = html.indexOf("37|");
                int end = html.indexOf(",", start);
                link1080p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
            }
            String link720p = "";
            if (html.lastIndexOf("22|") > 0) {
                int start = html.indexOf("22|");
                int end = html.indexOf(",", start);
                link720p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
            }
            String link360p = "";
            if (html.lastIndexOf("18|") > 0) {
                int start = html.indexOf("18|");
                int end = html.indexOf(",", start);
                link360p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
            }
            DebugLog.log("google getVideoDrive ", "link1080p = " + link1080p);
            DebugLog.log("google getVideoDrive ", "link720p = " + link720p);
            DebugLog.log("google getVideoDrive ", "link360p = " + link360p);

            // Prefer 1080p, then 720p, then 360p
            String link = link1080p;
            // Example: with only 720p and 360p found the 720p link is returned; with none found
            // the result is "".
            if (StringUtils.isEmpty(link)) {
                if (!StringUtils.isEmpty(link720p)) {
                    link = link720p;
                } else {
                    link = link360p;
                }
            }

            DebugLog.log("google 333 == ", link);
            return link;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Boolean saveCookie(String cookies, Context context) {
        DebugLog.log(TAG, "google saveCookie cookies==" + cookies);
        // Null or empty input leaves the stored cookie unchanged; "[a=1, b=2]" is stored as "a=1,
        // b=2"; true is returned in every case.
        if((cookies != null && !cookies.isEmpty())) {
            ((OkApp) context.getApplicationContext()).setCookie(cookies.replace("[", "").replace("]", ""));
        }
        return true;
    }

    /**
     * Always returns true. Stores the cookies that the default CookieManager, which the last page
     * fetch installed, holds for the URL; with none the stored cookie stays unchanged.
     */
    public static Boolean saveCookie2(String url, Context context) {
        DebugLog.log(TAG, "Utils saveCookie url = " + url);
        // The current default manager is reused when it is a CookieManager, so cookies recorded by
        // the last page fetch stay readable; otherwise an empty manager replaces it, and nothing
        // is stored.
        CookieManager cookieManager = CookieHandler.getDefault() instanceof CookieManager
                ? (CookieManager) CookieHandler.getDefault() : new CookieManager();
        CookieHandler.setDefault(cookieManager);
        CookieStore cookieStore = cookieManager.getCookieStore();
        try {
            URI uri = new URL(url).toURI();
            // get(uri) returns the stored cookies whose domain and path match this URL; the
            // printed list "[]" means none matched.
            String cookies = cookieStore.get(uri).toString();

            if(!cookies.equals("[]")) {
                cookies = cookies.replace("[", "").replace("]", "");
                ((OkApp) context.getApplicationContext()).setCookie(cookies);
                DebugLog.log(TAG, "Utils google saveCookie cookieManager=" + cookies);
                return true;
            }
        } catch (Exception e) {
            // A malformed URL or URI is only logged; the method still returns true.
            DebugLog.log(TAG, "Utils google saveCookie err=" + e);
        }
        return true;
    }

    public static String getVideoDriveDownload(String url, Context context) {
        DebugLog.log("getVideoDriveDownload ", url);
        String finalUrl = "";
        try {
            // First request collects the cookies, including the download_warning confirm key. A link
            // that serves the media file itself has no warning page, so any content type is taken.
            Connection.Response res = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                    .method(Connection.Method.GET)
                    .ignoreContentType(true)
                    .execute();

            // The body is parsed as HTML only for this log line.
            DebugLog.log("getVideoDriveDownload html==", res.parse().html());

            Map<String, String> cookies = null;
            String currentCookie = "";
            if (res != null) {
                cookies = res.cookies();
                // The cookie map prints as "{a=1, b=2}" and becomes "a=1, b=2", which the loop
                // below splits on commas.
                currentCookie = res.cookies().toString().replace("{", "").replace("}", "");
                DebugLog.log("Utils", "getVideoDriveDownload currentCookie==" + currentCookie);
            } else {
                DebugLog.log("Utils", "getVideoDriveDownload currentCookie res=null");
            }

            String lastKeyConfirm = "";
            String[] arrCookie = currentCookie.split(",");

            // Find the download_warning confirm key
            for (int i = 0; i < arrCookie.length; i++)
                if(arrCookie[i].contains("download_warning")) {
                    // The key is the text after the first '=' of the matching entry: "
                    // download_warning_x=Ab" gives "Ab". With no such cookie the key stays "" and
                    // the link ends in "&confirm=".
                    lastKeyConfirm = arrCookie[i].substring(arrCookie[i].indexOf("=")+1);
                    break;
                }

            // The key is joined with '&', so url is expected to already carry a query string.
            String linkConfirm = url + "&confirm=" + lastKeyConfirm;
            DebugLog.log("Utils", "getVideoDriveDownload = linkConfirm=" + linkConfirm);

            // Sends the first response's cookies back; Jsoup follows redirects by default, so
            // res.url() below is the address after the last redirect and becomes the result.
            res = Jsoup.connect(linkConfirm)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                    .method(Connection.Method.GET)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .execute();

            finalUrl = res.url().toString();

            if (res != null) {
                currentCookie = res.cookies().toString().replace("{", "").replace("}", "");
                DebugLog.log("Utils", "getVideoDriveDownload currentCookie2==" + currentCookie);
                ((OkApp) context.getApplicationContext()).setCookie(currentCookie);
            } else {
                DebugLog.log("Utils", "getVideoDriveDownload currentCookie2 res=null");
            }

            DebugLog.log("getVideoDriveDownload linkLocation==", finalUrl);
        } catch (IOException e) {
            DebugLog.log("getVideoDriveDownload errre==", e.getMessage());
            e.printStackTrace();
            finalUrl = "";
        }
        return finalUrl;
    }


    public static String getVideoDrive4(String url, Context context) {
        DebugLog.log("google getVideoDrive4 url =  ", url);
        String streamStr = "";
        try {
            CookieManager cookieManager = new CookieManager();
            // As in getStringHtml, the fetch records its cookies in a fresh default manager; they
            // are not passed to setCookie here but stay readable through saveCookie2.
            CookieHandler.setDefault(cookieManager);
            try {
                URLConnection openConnection = new URL(url).openConnection();
                openConnection.setConnectTimeout(20000);
                openConnection.setRequestProperty("User-Agent", appUserAgent);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                String cookie = cookieManager.getCookieStore().getCookies().toString().replace("[", "").replace("]", "");
                DebugLog.log(TAG, "google getVideoDrive4 Cookie" + cookie);

                String html = stringBuilder.toString();
                DebugLog.log(TAG, "google getVideoDrive4 html== " + html);
                String link1080p = "";
                if (html.lastIndexOf("37|") > 0) {
                    int start = html.indexOf("37|");
                    int end = html.indexOf(",", start);
                    // Same extraction as getVideoDrive3: text after the first marker up to the
                    // next comma, decoded and stripped of quotes and ']'; a marker with no comma
                    // after it throws and the result is "".
                    link1080p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
                }

                String link720p = "";
                if (html.lastIndexOf("22|") > 0) {
                    int start = html.indexOf("22|");
                    int end = html.indexOf(",", start);
                    link720p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
                }

                String link360p = "";
                if (html.lastIndexOf("18|") > 0) {
                    int start = html.indexOf("18|");
                    int end = html.indexOf(",", start);
                    link360p = decodeVideoDrive(html.substring(start + 3, end)).replaceAll("\"", "").replace("]", "");
                }
                DebugLog.log("getVideoDrive4 getVideoDrive ", "link1080p = " + link1080p);
                DebugLog.log("getVideoDrive4 getVideoDrive ", "link720p = " + link720p);
                DebugLog.log("getVideoDrive4 getVideoDrive ", "link360p = " + link360p);

                if(!StringUtils.isEmpty(link1080p)) {
                    streamStr = "STREAM=" + "37|" + link1080p;
                } else if(!StringUtils.isEmpty(link720p)) {
                    streamStr = "STREAM=" + "22|" + link720p;
                } else if(!StringUtils.isEmpty(link360p)) {
                    streamStr = "STREAM=" + "18|" + link360p;
                }

                // With no link found there is no stream, as getVideoDrive3 then gives "".
                if(!streamStr.isEmpty()) {
                    streamStr += "_AND_HEADER=cookie|" + cookie;
                }

                DebugLog.log("getVideoDrive4  streamStr == ", streamStr);
            } catch (Exception e) {
                DebugLog.log(TAG, "getVideoDrive4 Exception== " + e.toString());
                streamStr = "";
            }
        } catch (Exception e2) {
            // The inner catch covers the fetch and parsing, and this outer one covers installing
            // the cookie manager; both give "".
            DebugLog.log(TAG, "getVideoDrive4  Exception2222 == " + e2.toString());
            e2.printStackTrace();
            streamStr = "";
        }
        return streamStr;
    }
}
