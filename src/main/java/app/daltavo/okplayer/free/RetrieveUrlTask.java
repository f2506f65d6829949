/*
 * Resolves one link string to a link the player can open, on an AsyncTask worker thread.
 * doInBackground runs the input through a series of independent contains() checks. Each matching
 * branch decodes an AES-encoded link, reads a redirect's Location header without following it, or
 * asks Utils for a link, and writes its result into the shared SLink myLink, so a later matching
 * branch overwrites an earlier one. Type ends as 0 for untouched input, 2 for Drive links and 3
 * for photo and appmoviehd links. onPostExecute then hands myLink to the listener's onFinish on
 * the UI thread.
 */
package app.daltavo.okplayer.free;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

public class RetrieveUrlTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "RetrieveUrlTask";
    private Context mContext;
    /**
     * Receives onRetry from the worker thread partway through some branches, and onFinish on the
     * UI thread at the end.
     */
    private LoaderUrlToUIListener mLoaderUrlToUIListener;
    public static int TASK_SUCCESSFUL = 0;
    public static  int TASK_AES_FAIL = 1;
    public static  int TASK_FAIL2 = 2;
    /**
     * Starts at 0, which equals TASK_SUCCESSFUL. A throwing decode sets TASK_AES_FAIL, which makes
     * the GooglePhoto and GoogleDriveDownload branches skip their network step. The end of
     * doInBackground resets it to success.
     */
    private int mTaskStatus;
    /**
     * Public and filled in by doInBackground; this is the object passed to onFinish.
     */
    public SLink myLink;

    public RetrieveUrlTask(Context context, LoaderUrlToUIListener loaderUrlToUIListener) {
        this.mContext = context;
        this.mLoaderUrlToUIListener = loaderUrlToUIListener;
        DebugLog.log(TAG, "RetrieveUrlTask created" );
    }

    @Override
    protected String doInBackground(String... args) {
        // Only the first argument is used; calling with none throws
        // ArrayIndexOutOfBoundsException.
        String url = args[0];
        // These defaults mean that an input no branch matches plays as given, with Type 0.
        myLink = new SLink();
        myLink.Type = 0;
        myLink.Link = url;
        myLink.LinkPlaying = url;
        String newUrl = url;
        // Last opened connection and last I/O error, shared by the redirect loops below
        HttpURLConnection con = null;
        IOException ex = null;
        DebugLog.log(TAG, "RetrieveUrlTask url  = " + url );
        // The prefix is assumed to start the string. substring(12) drops exactly the 12 characters
        // of "GoogleDrive=", so "GoogleDrive=ab cd" leaves "ab cd".
        if(url.contains("GoogleDrive=")){
            DebugLog.log(TAG, "GoogleDrive="  );
            myLink.Type = 2;
            String vlink = url.substring(12);
            // Spaces and %20 go back to '+', since form encoding turns '+' into a space, so "ab
            // cd" becomes "ab+cd" before decoding.
            vlink = vlink.replace(" ", "+");
            vlink = vlink.replace("%20","+");
            DebugLog.log(TAG, "vlink ma hoa 0= " + vlink );
            String tempLink = "no play";
            try {
                // If decoding throws, tempLink keeps "no play" and still goes through the steps
                // below.
                tempLink  = AES256Cipher.AES_Decode(vlink, Constants.PRIVATE_KEY);
            } catch ( java.lang.Exception e ) {
                mTaskStatus = TASK_AES_FAIL;
            }
            // Unescapes "\/" to "/" and strips double quotes, so a quoted decoded value such as
            // "https:\/\/x" ends up unquoted with plain slashes.
            tempLink = tempLink.replace("\\/", "/");
            tempLink = tempLink.replace("\"","");
            DebugLog.log(TAG, "vlink sau ma hoa 2 = " + tempLink );
            myLink.Link =tempLink;
            // The listener hears onRetry before the Drive lookup starts, still on the worker
            // thread.
            mLoaderUrlToUIListener.onRetry();
            String driveLink ="";

            try {
                // Any exception leaves driveLink empty, and so LinkPlaying too.
                driveLink = Utils.getVideoDrive3(tempLink,mContext);
            } catch ( java.lang.Exception e ) {}
            myLink.LinkPlaying = driveLink;
            newUrl = driveLink;
        }
        if( url.contains("GooglePhoto=")) {
            DebugLog.log(TAG, "GooglePhoto=" +url );
            myLink.Type = 3;
            // The same 12-character prefix cut, here for "GooglePhoto=".
            String vlink = url.substring(12);
            vlink = vlink.replace(" ", "+");
            vlink = vlink.replace("%20","+");
            // Stays empty if decoding throws, so Link and LinkPlaying both become empty.
            String tempLink = "";
            try {
                tempLink  = AES256Cipher.AES_Decode(vlink, Constants.PRIVATE_KEY);
            } catch ( java.lang.Exception e ) {
                DebugLog.log(TAG, "GooglePhoto vlink fail = " + vlink );
                mTaskStatus = TASK_AES_FAIL;
            }
            tempLink = tempLink.replace("\\/", "/");
            tempLink = tempLink.replace("\"","");
            DebugLog.log(TAG, "GooglePhoto vlink sau ma hoa 2 = " + tempLink );
            myLink.Link = tempLink;
            myLink.LinkPlaying = tempLink;
            if ( mTaskStatus != TASK_AES_FAIL ) {
                // Only an error opening the connection ends the loop below early. Otherwise each
                // of up to 100 passes opens linkPhoto again, and the last pass that finds a
                // Location header sets the link to play.
                String linkPhoto = tempLink;
                // Resolve the redirect target of the photo link
                for ( int i = 0; i < 100; i++ ) {
                    try {
                        con = (HttpURLConnection) ( new URL(linkPhoto).openConnection());
                    } catch(IOException e) {
                        ex = e;
                        break;
                    }
                    // Redirects are not followed, so the Location header of the response can be
                    // read; getHeaderField makes the connection itself.
                    con.setInstanceFollowRedirects(false);
                    URL secondURL = null;
                    try {
                        // Without a Location header, getHeaderField gives null and new URL(null)
                        // throws MalformedURLException, an IOException. That leaves secondURL
                        // null.
                        secondURL = new URL(con.getHeaderField("Location"));
                    } catch(IOException e) {
                        ex = e;
                    }
                    DebugLog.log(TAG, "GooglePhoto= "+ i +" secondURL =" + secondURL );
                    // With no Location header the photo link itself stays the one to play.
                    if ( secondURL != null ) {
                        newUrl = secondURL.toString();
                        myLink.LinkPlaying = newUrl;
                    }
                    if ( ex != null ) {
                        DebugLog.log(TAG, "GooglePhoto= "+ i +" IOException =" );
                        ex.printStackTrace();
                    }
                }
            }
        }

        if( url.contains("GoogleDriveDownload=")) {
            DebugLog.log(TAG, "GoogleDriveDownload=" );
            myLink.Type = 2;
            // substring(20) drops the 20 characters of "GoogleDriveDownload=".
            String vlink = url.substring(20);
            vlink = vlink.replace(" ", "+");
            vlink = vlink.replace("%20","+");
            DebugLog.log(TAG, "vlink ma hoa 0= " + vlink );
            String tempLink = "no play";
            try {
                tempLink  = AES256Cipher.AES_Decode(vlink, Constants.PRIVATE_KEY);
            } catch ( java.lang.Exception e ) {
                mTaskStatus = TASK_AES_FAIL;
            }
            tempLink = tempLink.replace("\\/", "/");
            tempLink = tempLink.replace("\"","");
            DebugLog.log(TAG, "GoogleDriveDownload sau ma hoa 2 = " + tempLink );

            DebugLog.log(TAG, "aaaa url = " + tempLink );
            // The file id is the second-to-last path segment
            int pos2 = tempLink.lastIndexOf('/');
            // For example ".../file/d/ABC/view" becomes ".../file/d/ABC" and then "ABC". With no
            // '/', as in the placeholder of a failed decode, the id is empty.
            tempLink = tempLink.substring(0,Math.max(pos2, 0));
            int pos = tempLink.lastIndexOf('/');
            tempLink = tempLink.substring(pos+1);
            // With id ABC this builds the export=download URL ending in id=ABC, which Utils then
            // resolves to the link to play.
            String urlDownload = "https://drive.google.com/uc?export=download&id="+tempLink;
            DebugLog.log(TAG, "GoogleDriveDownload urlDownload=" + urlDownload );
            myLink.Type = 2;
            // A failed decode resolves to no link, without a request.
            String downloadLink = mTaskStatus == TASK_AES_FAIL ? "" : Utils.getVideoDriveDownload(urlDownload,mContext);
            DebugLog.log(TAG, "newUrl=" + downloadLink );
            myLink.LinkPlaying = downloadLink;
        }
        // Type 3. When the url carries driveid=, the Drive v3 files API is tried first, then the
        // url's own redirect.
        if(url.contains("appmoviehd")) {
            myLink.Type = 3;
            // posId > 0 ignores a match at index 0; the id is everything after the 8 characters of
            // "driveid=".
            int posId = url.lastIndexOf("driveid=");
            HttpURLConnection connection = null;
            if (posId > 0 ) {
                String driveid  = url.substring(posId+8);
                DebugLog.log(TAG, "driveid  = " + driveid );
                String driveUrl = "https://www.googleapis.com/drive/v3/files/"+driveid+"?alt=media&key=YOUR_API_KEY";
                try {
                    connection = (HttpURLConnection) (new URL(driveUrl)).openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    DebugLog.log(TAG, "newUrl getResponseCode1 = "+connection.getResponseCode() );
                    // On HTTP 200 the API URL itself becomes the link to play and doInBackground
                    // returns at once, skipping later branches. Link gets "noretry=" in place of
                    // "driveid=", so a later run on that Link finds no driveid= and skips the API
                    // call.
                    if( connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        mLoaderUrlToUIListener.onRetry();
                        mTaskStatus = TASK_SUCCESSFUL;
                        myLink.Link =url.replaceAll("driveid=","noretry=");
                        myLink.LinkPlaying = driveUrl;
                        return "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed request or any other status falls through to here, reading the redirect of
            // the original url.
            DebugLog.log(TAG, "newUrl2 getResponseCode2 = url="+url );
            try {
                connection = (HttpURLConnection) ( new URL(url).openConnection());
            } catch(IOException e) {
                ex = e;
                // A url that is no URL keeps playing as given, returning early as above.
                return "";
            }
            // As above, the redirect is read but not followed. With no Location header, new
            // URL(null) throws and newUrl keeps its previous value.
            connection.setInstanceFollowRedirects(false);
            try {
                newUrl = new URL(connection.getHeaderField("Location")).toString();
            } catch(IOException e) {
                ex = e;
            }
            DebugLog.log(TAG, "newUrl2 getResponseCode2 = "+newUrl);
            myLink.LinkPlaying = newUrl;
            if ( ex != null ) {
                DebugLog.log(TAG, "newUrl2 IOException = " );
                ex.printStackTrace();
            }

        }

        // The same Drive lookup as the GoogleDrive= branch, run on the raw url.
        if( url.contains("drive.google.com/file")) {
            DebugLog.log(TAG, "drive.google.com/file");
            myLink.Type = 2;
            mLoaderUrlToUIListener.onRetry();
            String driveLink = "";
            try {
                driveLink = Utils.getVideoDrive3(url,mContext);
            } catch ( java.lang.Exception e ) {}
            myLink.LinkPlaying = driveLink;
            newUrl = driveLink;
        }

        if(url.contains("makestream=")) {
            DebugLog.log(TAG, "makestream=" );
            // substring(11) drops the 11 characters of "makestream="; the result goes to newUrl
            // only.
            String name = url.substring(11);
            newUrl = Utils.getVideoDrive4(name,mContext);
        }

        if( url.contains("drive.google.com/uc")) {
            DebugLog.log(TAG, "drive.google.com/uc");
            myLink.Type = 2;
            // Direct uc links are resolved by Utils and played from its result.
            newUrl = Utils.getVideoDriveDownload(url,mContext);
            DebugLog.log(TAG, "newUrl=" + newUrl );
            myLink.LinkPlaying = newUrl;
        }

        // Matches lh3.google links that carry =m18 but neither =m22 nor =m37.
        if(url.contains("lh3.google") && !url.contains("=m22") && !url.contains("=m37") && url.contains("=m18")) {
            DebugLog.log(TAG, "google photo url=" + url);
            myLink.Type = 3;
            myLink.LinkPlaying = url;
            // Installing a CookieManager as the process-wide default makes HttpURLConnection
            // record response cookies into it, replacing any earlier default handler.
            CookieManager manager= new CookieManager();
            CookieHandler.setDefault(manager);
            // Up to 100 passes, each with a fresh connection to the same url; only an error
            // opening it ends the loop early.
            for ( int i = 0; i < 100; i++ ) {
                try {
                    con = (HttpURLConnection) ( new URL(url).openConnection());
                } catch(IOException e) {
                    ex = e;
                    break;
                }
                con.setInstanceFollowRedirects(false);
                // Stays 0 when getResponseCode throws, so that pass goes on to the cookie and
                // Location steps.
                int respond = 0;
                try {
                    respond = con.getResponseCode();
                } catch (IOException e) {
                    ex = e;
                }
                String codeLog = "google getResponseCode "+i +" - ";
                try {
                    codeLog += con.getResponseCode();
                } catch (IOException e) {
                    ex = e;
                }
                DebugLog.log(TAG, codeLog );
                // A 403 or 404 moves straight to the next pass without saving cookies or reading
                // Location.
                if( respond == HttpURLConnection.HTTP_FORBIDDEN || respond == HttpURLConnection.HTTP_NOT_FOUND) {
                    continue;
                }
                // What gets saved is the cookie list's toString, such as [a=b].
                String cookies = manager.getCookieStore().getCookies().toString();
                if(cookies != null && !cookies.isEmpty()) {
                    Utils.saveCookie(cookies,mContext);
                }
                DebugLog.log(TAG, "google photo cookie set==" + (cookies != null && !cookies.isEmpty()) );
                try {
                     // With no Location header, newUrl keeps its previous value.
                     newUrl = new URL(con.getHeaderField("Location")).toString();
                } catch (IOException e) {
                    ex = e;
                }
                myLink.LinkPlaying = newUrl;
                if ( ex != null ) {
                        DebugLog.log(TAG, "google photo "+ i +" IOException =" );
                        ex.printStackTrace();
                }
            }
        }

        DebugLog.log(TAG, "newUrl  = " + newUrl );

        // Reached by every path that does not return early, so any earlier TASK_AES_FAIL is
        // overwritten here.
        mTaskStatus = TASK_SUCCESSFUL;
        // The result travels in myLink; the returned string carries nothing.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        DebugLog.log(TAG, "onPostExecute s = " + s );
        // Runs on the UI thread. onFinish gets myLink only when the status is success and a
        // listener was given.
        if (mTaskStatus == TASK_SUCCESSFUL && mLoaderUrlToUIListener != null) {
            mLoaderUrlToUIListener.onFinish(myLink);
        }
        super.onPostExecute(s);
    }

}
