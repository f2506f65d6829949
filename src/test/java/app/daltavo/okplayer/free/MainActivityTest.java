/*
 * Robolectric tests of the phone-video screen and its helpers. They cover the list built from a
 * faked media store, the storage permission flow, tapping a video into OkPlayer, the downloads
 * actions and encoded log, file-size text, and AES256Cipher's round trip. Each test sets the
 * permission and media rows before building the activity, then uses waitFor until the list adapter
 * is set by background loading.
 */
package app.daltavo.okplayer.free;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static app.daltavo.okplayer.free.Fixtures.mediaStore;
import static app.daltavo.okplayer.free.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Permission and media rows are set before setup, since setup runs onCreate, where the
     * activity may read them straight away.
     */
    private MainActivity startWithVideos(boolean granted, Object[]... videos) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        }
        mediaStore(videos);
        return buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePhoneVideosNewestFirst() throws Exception {
        File cache = new File(Utils.getExternalImageDir(RuntimeEnvironment.getApplication()), "Cache");
        cache.mkdirs();
        try (FileOutputStream thumb = new FileOutputStream(new File(cache, "pending.jpg"))) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, thumb);
        }
        // The provider returns rows in _ID order 1, 2, 3 and ignores sortOrder, so the
        // newest-first order checked below comes from the activity itself.
        MainActivity activity = startWithVideos(true,
                new Object[]{"", "pending.mp4", null, null, null},
                new Object[]{"/sdcard/old.mp4", "old.mp4", 1536, 640, 360},
                new Object[]{"/sdcard/new.mp4", "new.mp4", 5000000, 1920, 1080});
        ListView list = activity.findViewById(R.id.videoList);
        waitFor(() -> list.getAdapter() != null);

        View newest = list.getAdapter().getView(0, null, list);
        // 5000000 bytes / 1048576 = 4.77, shown as 4.8 MB; the resolution text comes from the
        // width and height columns.
        assertEquals("new.mp4 1920x1080 4.8 MB", text(newest, R.id.txtTitle) + " "
                + text(newest, R.id.txtSolution) + " " + text(newest, R.id.txtSize));
        assertEquals("old.mp4", text(list.getAdapter().getView(1, null, list), R.id.txtTitle));
        // No size counts as 0, and a thumbnail shows though the path is empty.
        View pending = list.getAdapter().getView(2, null, list);
        assertEquals("0", text(pending, R.id.txtSize));
        // The ImageView's URI must equal the image string the activity stored for the third row,
        // whose path is empty and whose display name is pending.mp4; the pending.jpg written to
        // Cache above is the only image there.
        assertEquals(activity.mData.get(2).image, ReflectionHelpers.getField(pending.findViewById(R.id.imgIcon), "mUri").toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingData).getVisibility());
        // No package that makes the movies button appear is installed in this test, so the button
        // stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.supportButton).getVisibility());
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void asksForStorageLoadsWhenGrantedAndSaysWhenDenied() throws Exception {
        MainActivity activity = startWithVideos(false, new Object[]{"/sdcard/a.mp4", "a.mp4", 10, 1, 1});
        // Without the grant, onCreate asks for READ_EXTERNAL_STORAGE as the first requested
        // permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(READ_EXTERNAL_STORAGE, asked[0]);

        // Only the first result counts: {DENIED, GRANTED} shows the denial toast, while {GRANTED,
        // DENIED} below loads the list.
        activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
        // An interrupted request has no results and counts as denied.
        activity.onRequestPermissionsResult(1, asked, new int[0]);
        // Two toasts: one for the denied result and one for the empty result array.
        assertEquals(2, ShadowToast.shownToastCount());

        activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        ListView list = activity.findViewById(R.id.videoList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void tappingAVideoPlaysItInOkPlayer() throws Exception {
        MainActivity activity = startWithVideos(true, new Object[]{"/sdcard/clip.mp4", "clip.mp4", 2048, 320, 240});
        ListView list = activity.findViewById(R.id.videoList);
        waitFor(() -> list.getAdapter() != null);
        // A click on row 0 starts OkPlayer for that video, and the player is then built from that
        // very intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OkPlayer.class.getName(), intent.getComponent().getClassName());
        OkPlayer player = buildActivity(OkPlayer.class, intent).setup().get();
        // okVideo is set in onFinish after RetrieveUrlTask returns, so waiting on it means
        // setVideoURI and start have already run.
        waitFor(() -> player.okVideo != null);
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals("/sdcard/clip.mp4", ReflectionHelpers.getField(video, "mUri").toString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("clip.mp4", player.getSupportActionBar().getTitle());
    }

    @Test
    public void opensDownloadsQueuesTheTestLinkAndLogsEncoded() throws Exception {
        // No videos and no grant: these actions need neither the list nor storage.
        MainActivity activity = startWithVideos(false);
        activity.showDownload();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.showTestLink();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // showTestLink queues exactly one request with the DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        DebugLog.aesEncodeLog("encoded", "a secret line");
        String logged = ShadowLog.getLogsForTag("encoded").get(0).msg;
        // aesEncodeLog logs the message encrypted with PRIVATE_KEY, so decoding the logged text
        // with that key gives the original back.
        assertEquals("a secret line", AES256Cipher.AES_Decode(logged, Constants.PRIVATE_KEY));
    }

    @Test
    public void fileSizesUse1024BasedUnits() {
        MainActivity activity = buildActivity(MainActivity.class).get();
        // Zero and negative sizes both give "0"; 1023 stays in bytes with a grouping comma, 1536 /
        // 1024 = 1.5 KB, 1 << 30 is exactly 1 GB and 2 << 40 is 2 TB.
        assertEquals("0", activity.getFileSize(0));
        assertEquals("0", activity.getFileSize(-1));
        assertEquals("1,023 B", activity.getFileSize(1023));
        assertEquals("1.5 KB", activity.getFileSize(1536));
        assertEquals("1 GB", activity.getFileSize(1L << 30));
        assertEquals("2 TB", activity.getFileSize(2L << 40));
    }

    @Test
    public void aesRoundTripsLongTextWithoutLineBreaksAndRefusesAnotherKey() throws Exception {
        // 67 characters encrypt to 80 bytes, since PKCS5 pads up to the 16-byte block; 80 bytes
        // make 108 Base64 characters, so Base64.DEFAULT breaks the line after 76.
        String text = "A title long enough to make Base64 wrap its lines: ep_3, ep_4, ep_5";
        String encoded = AES256Cipher.AES_Encode(text, Constants.PRIVATE_KEY);
        // The decode side must also accept the text with the line breaks the encode side added
        // taken out.
        assertEquals(text, AES256Cipher.AES_Decode(encoded.replace("\n", ""), Constants.PRIVATE_KEY));
        try {
            // Another 32-character key is still a valid AES-256 key, but decryption with it is
            // expected to fail the padding check.
            AES256Cipher.AES_Decode(encoded, "ANOTHER_KEY_OF_32_CHARACTERS_XYZ");
            throw new AssertionError("decoded with another key");
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }
}
