/*
 * Runs an embedded NanoHTTPD server that answers requests with one media source, chosen through
 * setMediaUrl and kept in the shared fields mediaURL and headerURL. serve picks the path: a source
 * containing "http" goes to serveURL, which fetches it with HttpURLConnection and relays the body
 * and upstream headers; anything else is opened as a local file by serveFile, which handles byte
 * ranges, ETags and 304 answers. The request path is passed along but does not change what is
 * sent. setMediaUrl must run before the first request, since serve reads mediaURL unguarded, and
 * getInstance keeps a single server that starts listening as it is built.
 */
package app.daltavo.okplayer.free;

import android.net.Uri;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WifiSharing extends NanoHTTPD
{
    private static final String MIME_JSON = "application/json";

    String TAG = "WifiSharing";
    /**
     * Single shared server created lazily by getInstance; once it exists, later port arguments are
     * ignored.
     */
    static WifiSharing mWifiSharing;

    /**
     * Source for every request: a string containing "http" is proxied, anything else is treated as
     * a file path.
     */
    Uri mediaURL;
    /**
     * Extra request headers sent upstream for URL sources; null after setMediaUrl(String), in
     * which case none are added.
     */
    Map<String, String> headerURL;


    /**
     * Fixed-length response marked with Accept-Ranges: bytes, so players know they may seek with
     * Range requests.
     */
    private NanoHTTPD.Response createResponse(NanoHTTPD.Response.Status status, String url, InputStream inputStream, long length) {
        NanoHTTPD.Response response = newFixedLengthResponse(status, url, inputStream, length);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private NanoHTTPD.Response createResponse(NanoHTTPD.Response.Status status, String url, String string) {
        NanoHTTPD.Response response = newFixedLengthResponse(status, url, string);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }



    /**
     * Starts listening at once with NanoHTTPD's default socket read timeout and non-daemon threads
     * (second argument false).
     */
    public WifiSharing(int port) throws IOException
    {
        super(port);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("\nRunning! Point your browsers to http://localhost:" + port + "/");
    }
    public static WifiSharing getInstance(int port) throws IOException
    {
        if(mWifiSharing == null)
        {
            mWifiSharing = new WifiSharing(port);
        }
        return mWifiSharing;
    }



    /**
     * Plain-text message sent with status 200, so error texts reach the client as a normal body.
     */
    private NanoHTTPD.Response getResponse(String msg)
    {
        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", msg);
    }



    /**
     * Proxies the remote source: the client's Range and the stored extra headers go upstream, and
     * the upstream status, body and headers come back in one fixed-length response typed
     * video/mp4.
     */
    private NanoHTTPD.Response serveURL(String uri, Map<String, String> header, Uri url, Map<String, String> httpHeader)
    {
        DebugLog.log(TAG,"serveURL == " +url.toString());

        NanoHTTPD.Response res = null;
        // NanoHTTPD stores header names in lower case, hence the "range" key.
        String range = header.get("range");
        DebugLog.log(TAG,"range = "+range);

        try {
            final URLConnection urlConn = new URL(url.toString()).openConnection();
            if(!(urlConn instanceof HttpURLConnection))
            {
                throw new IOException("Stream URL is not an Http URL");
            }

            final HttpURLConnection connection = (HttpURLConnection)urlConn;
            connection.setRequestMethod("GET");

            // Passing Range on lets the upstream server answer 206 with just the part the player
            // seeks to.
            if(range != null)
            {
                connection.setRequestProperty("Range", range);
            }

            if (httpHeader != null)
            {
                Iterator<Map.Entry<String, String>> iterator =  httpHeader.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, String> entry = iterator.next();
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.connect();

            int statusCode = connection.getResponseCode();
            DebugLog.log(TAG,"statusCode = "+statusCode);
            DebugLog.log(TAG,"getResponseMessage = "+connection.getResponseMessage());
            // 200, 201, 202, 206, 403 and 404 keep their status; any other code is reported as
            // 200. The length is the upstream Content-Length, or -1 when the upstream does not
            // give one.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                res = createResponse(NanoHTTPD.Response.Status.OK, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());
            }else if (statusCode == HttpURLConnection.HTTP_CREATED) {
                res = createResponse(NanoHTTPD.Response.Status.CREATED, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());
            }else if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                res = createResponse(NanoHTTPD.Response.Status.ACCEPTED, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());

            }else if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                res = createResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());

            }else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                res = createResponse(NanoHTTPD.Response.Status.FORBIDDEN, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());
            }else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                res = createResponse(NanoHTTPD.Response.Status.NOT_FOUND, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());
            }else {
                res =  createResponse(NanoHTTPD.Response.Status.OK, "video/mp4"
                        ,connection.getInputStream()
                        ,connection.getContentLength());            }

            // Copies each upstream header with all its values; the null key holds the status line
            // and is skipped, as is Content-Length, which the fixed length above already sets.
            Iterator<Entry<String, List<String>>> i = connection.getHeaderFields().entrySet().iterator();
            while (i.hasNext())
            {
                Entry<String, List<String>> entry = i.next();
                if ((entry.getKey() != null) && (!entry.getKey().equalsIgnoreCase("content-length"))) {
                    for (int j = 0; j < entry.getValue().size(); j++) {
                        res.addHeader(entry.getKey(), entry.getValue().get(j));
                    }
                }
            }
            if(res == null)
            {
                DebugLog.log(TAG,"Stream Error 404: File not found");
                res = getResponse("Stream Error 404: File not found");
            }

        } catch (IOException e) {
            // Any I/O failure, including a source that is not an HTTP URL, ends here and is logged
            // with the exception.
            e.printStackTrace();

            DebugLog.log(TAG,"Stream Forbidden: Reading file failed e="+e);
            res =  getResponse("Stream Forbidden: Reading file failed");
            res = null;
        }

        return res;
    }



    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session)
    {

        Map<String, String> header = session.getHeaders();

        // POST and PUT bodies are read before answering; a failed read is answered straight away
        // with its message or the exception's own status.
        session.getParms();
        NanoHTTPD.Method method = session.getMethod();
        String uri = session.getUri();
        HashMap<String, String> postParameter = new HashMap<>();
        if (NanoHTTPD.Method.POST.equals(method) || NanoHTTPD.Method.PUT.equals(method))
        {
            try
            {
                session.parseBody(postParameter);
            }
            catch (IOException ioe)
            {
                return getResponse("Internal Error IO Exception: " + ioe.getMessage());
            }
            catch (NanoHTTPD.ResponseException re)
            {
                return newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
            }
        }


        DebugLog.log(TAG,"mediaURL.toString() == " +mediaURL.toString());
        if(mediaURL.toString().contains("http")) {
            return serveURL(uri, header, mediaURL, headerURL);
        }else
        {
            return serveFile(uri, header,new File(mediaURL.toString()));
        }
    }


    /**
     * Serves a local file: a range request gets 206 with that slice, a start past the end gets
     * 416, a matching If-None-Match gets 304, and any other request gets the whole file with 200.
     */
    private Response serveFile(String uri, Map<String, String> header, File file) {
        DebugLog.log(TAG,"serveFile == "+ mediaURL.toString());
        Response res = null;
        String mime = "video/mp4";
        long endByte = -1;
        int minus = 0;
        long lastByte = 0;

        // Etag is derived from the file served, so another file at the same uri gets another one
        String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
        String range = header.get("range");
        DebugLog.log(TAG,"serveFile range = "+range);

        // "bytes=100-199" leaves range "100-199" with minus at 3, so startFrom is 100 and lastByte
        // and endByte are 199; for "bytes=500-" the end does not parse and endByte stays -1.
        if (range != null && range.startsWith("bytes=")) {
            range = range.substring("bytes=".length());
            minus = range.indexOf('-');
        }

        long startFrom = 0;
        if (range != null) {
            try {
                startFrom = Long.parseLong(range.substring(0, minus));
            } catch (NumberFormatException ignored) {}

            try {
                lastByte = Long.parseLong(range.substring(minus + 1));
                endByte = lastByte;
            } catch (NumberFormatException ignored) {}
        }

        long file_len = file.length();
        long newLen = endByte;
        // A range request gets that part of the file; any other gets it whole, or 304 for its etag
        if (range != null && startFrom >= 0) {
            if(startFrom >= file_len) {
                res = createResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.addHeader("Content-Range", "bytes 0-0/" + file_len);
                res.addHeader("ETag", etag);
            }

            // An open end means the last byte of the file: with a 1000-byte file and "bytes=500-",
            // lastByte is 999 and newLen is 999 - 500 + 1 = 500.
            lastByte = endByte;
            if (endByte < 0)
                lastByte = file_len - 1;

            newLen = lastByte - startFrom + 1;
            if (newLen < 0)
                newLen = 0;
        }

        // Final copy of the slice length so the stream subclass below can read it.
        final long dataLen = newLen;
        if (range != null && res == null) {
            try {
                // available() reports the slice length rather than the bytes left in the whole
                // file.
                FileInputStream fis = new FileInputStream(file) {
                    @Override
                    public int available() throws IOException {
                        return (int) dataLen;
                    }
                };
                // Moves the stream to the first requested byte, so reading begins at startFrom.
                fis.skip(startFrom);

                res = createResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                res.addHeader("Content-Length", "" + newLen);
                // For the example above this gives "bytes 500-999/1000".
                res.addHeader("Content-Range", "bytes " + startFrom + "-" + lastByte + "/" + file_len);
                res.addHeader("ETag", etag);
            } catch (IOException ignored) {}
        } else if (range != null) {
            // the 416 answer above stands
        } else if (etag.equals(header.get("if-none-match")))
            res = createResponse(NanoHTTPD.Response.Status.NOT_MODIFIED, mime, "");
        else {
            try {
                res = createResponse(NanoHTTPD.Response.Status.OK, mime, new FileInputStream(file), file_len);
                res.addHeader("Content-Length", "" + file_len);
                res.addHeader("ETag", etag);
            } catch (IOException ioe) {
                DebugLog.log(TAG,"Forbidden: Reading file failed");
                getResponse("Forbidden: Reading file failed");
            }
        }
        // Any case that produced no response, such as a failed file open, falls back to this 200
        // text.
        if(res == null)
        {
            res = getResponse("Error 404: File not found");
        }

        return res;
    }

    /**
     * Sets a source along with headers that are sent upstream for each proxied request.
     */
    public void setMediaUrl(Uri url,Map<String, String> httpHeader)
    {
        DebugLog.log(TAG, "WifiSharing headerURL setUrl==" + url);
        mediaURL = url;
        headerURL = httpHeader;
    }

    /**
     * Sets a source from a string and clears any stored extra headers.
     */
    public void setMediaUrl(String url)
    {
        DebugLog.log(TAG, "WifiSharing setUrl==" + url);
        mediaURL = Uri.parse(url);
        headerURL = null;
    }
}
