package app.daltavo.okplayer.free;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static app.daltavo.okplayer.free.Fixtures.mediaStore;
import static app.daltavo.okplayer.free.Fixtures.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Starts the app here, with Robolectric as the phone: the host's part only. Storage read
 * permission is granted and the media store holds the video files of the folder named by
 * -Dvideos; then OkApp and MainActivity start as Android starts them, and the rows the list shows
 * are printed. Left out of the plain test run:
 * mvn -B -ntp test -Dtest=RunApp -Dvideos=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        File[] files = new File(System.getProperty("videos", ".")).listFiles(
                file -> file.isFile() && file.getName().matches("(?i).*\\.(mp4|m4v|3gp|mkv|webm|avi|mov|ts)"));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        List<Object[]> videos = new ArrayList<>();
        for (File file : files) {
            int[] frame = frameSize(file);
            videos.add(new Object[]{file.getPath(), file.getName(), file.length(),
                    frame == null ? null : frame[0], frame == null ? null : frame[1]});
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        mediaStore(videos.toArray(new Object[0][]));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.loadingBar.getVisibility() == View.GONE);
        ListAdapter rows = activity.videolist.getAdapter();
        System.out.println("\n" + activity.getSupportActionBar().getTitle() + ": " + (rows == null ? 0 : rows.getCount()));
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, activity.videolist);
            System.out.println(text(row, R.id.txtTitle) + " | " + text(row, R.id.txtSolution) + " | " + text(row, R.id.txtSize));
        }
        System.out.println("GO TO MOVIES button shows: " + (activity.findViewById(R.id.supportButton).getVisibility() == View.VISIBLE) + "\n");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Width and height of an MP4 file's first video track, read from its track header as a media scanner reads them. */
    private static int[] frameSize(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return frameSize(in, 0, in.length());
        }
    }

    private static int[] frameSize(RandomAccessFile in, long start, long end) throws IOException {
        for (long pos = start; pos + 8 <= end; ) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String box = new String(type, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) return null;
            if (box.equals("moov") || box.equals("trak")) {
                int[] frame = frameSize(in, pos + header, pos + size);
                if (frame != null) return frame;
            } else if (box.equals("tkhd")) {
                int version = in.read();
                in.seek(pos + header + (version == 1 ? 88 : 76));
                int width = in.readInt() >>> 16;
                int height = in.readInt() >>> 16;
                if (width > 0) return new int[]{width, height};
            }
            pos += size;
        }
        return null;
    }
}
