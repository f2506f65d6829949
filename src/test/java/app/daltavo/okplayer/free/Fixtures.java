/*
 * Helpers the Robolectric tests share. waitFor drives the main looper until a condition holds, so
 * results from background tasks and database listeners get delivered. dbValue reads one database
 * path through a single-value listener. mediaStore answers every media query with fixed video
 * rows. server, url and respond run a loopback HTTP server on a free port and write its replies.
 */
package app.daltavo.okplayer.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Video.VideoColumns;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What the tests share: the phone's media store, a loopback web server, the database and waiting. */
final class Fixtures {

    /** Runs the main looper until the condition holds while background tasks go on; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers whatever the main thread has queued, such as a task's
            // onPostExecute, before the condition is checked. The 10 ms sleep then lets background
            // threads progress until the 20000 ms limit.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static String encode(String text) throws Exception {
        return AES256Cipher.AES_Encode(text, Constants.PRIVATE_KEY);
    }

    /** The database's value at a path, read as the app reads it. */
    static Object dbValue(String path) throws InterruptedException {
        // Slot 0 holds the value and slot 1 the done flag; an array is used because the anonymous
        // listener can only write through an effectively final variable. onCancelled sets nothing,
        // so a cancelled read ends in waitFor's timeout.
        final Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue gives null for a path with no data, so a missing node reads back as
                // null once the flag is set.
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> (Boolean) value[1]);
        return value[0];
    }

    /** The phone's media store holding videos, each {path, display name, size, width, height}. */
    static void mediaStore(final Object[]... videos) {
        // Registered under the "media" authority, so any media-store content URI the app queries
        // reaches this provider.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // uri, projection, selection and sortOrder are all ignored: every query gets all
                // rows, in the order the test passed them.
                MatrixCursor cursor = new MatrixCursor(new String[]{VideoColumns._ID, VideoColumns.DATA,
                        VideoColumns.DISPLAY_NAME, VideoColumns.SIZE, VideoColumns.WIDTH, VideoColumns.HEIGHT});
                for (int i = 0; i < videos.length; i++) {
                    Object[] v = videos[i];
                    // _ID is the row's 1-based position; for example, the third video passed gets
                    // _ID 3.
                    cursor.addRow(new Object[]{i + 1, v[0], v[1], v[2], v[3], v[4]});
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** A test's own web server on 127.0.0.1, playing the hosting site. */
    static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // putIfAbsent keeps a Content-Type a handler has already set, such as video/mp4.
        exchange.getResponseHeaders().putIfAbsent("Content-Type", Collections.singletonList("text/html"));
        // A length of -1 tells HttpExchange there is no body, so an empty reply such as a 302 goes
        // out without content; "2345", for example, is sent with length 4.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
