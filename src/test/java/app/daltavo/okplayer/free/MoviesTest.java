/*
 * Robolectric tests of the movies side. They cover SupportActivity's list filled from the
 * database's a node, the movies button on the main screen, and opening a movie through its b link
 * into OkPlayer. They also cover a dead link reported into the c node, the banner ad, and DM's
 * list and flags. Each test starts from an emptied database and an interstitial that loads, and
 * uses waitFor until asynchronous database reads reach the adapter.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private OkApp app;

    @Before
    public void emptyDatabase() {
        // Clearing the root means each test sees only the nodes it writes; loadErrorCode 0 lets
        // the interstitial load unless a test sets an error.
        db.setValue(null);
        InterstitialAd.loadErrorCode = 0;
        app = (OkApp) RuntimeEnvironment.getApplication();
    }

    private SupportActivity showMovies(int count) throws Exception {
        SupportActivity activity = buildActivity(SupportActivity.class).setup().get();
        waitFor(() -> activity.supportAdapter.getCount() == count);
        return activity;
    }

    /** The laid-out list inside the EasyRecyclerView stand-in. */
    private static RecyclerView list(SupportActivity activity) {
        // Child 0 of rv is the swipe layout that holds the RecyclerView; the tests treat children
        // 1 and 2 as the progress and empty views.
        ViewGroup swipe = (ViewGroup) activity.rv.getChildAt(0);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) swipe.getChildAt(i);
                // Measuring and laying out at 480 x 800 makes the RecyclerView bind its rows;
                // without it, findViewHolderForAdapterPosition returns null.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list;
            }
        }
        throw new AssertionError("no RecyclerView in the list");
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void moviesButtonShowsWhenAGameIsInstalledAndOpensTheMovies() {
        PackageInfo game = new PackageInfo();
        // Installing a package with this name is what makes MainActivity show the movies button.
        game.packageName = "com.tencent.ig";
        shadowOf(app.getPackageManager()).installPackage(game);
        MainActivity activity = buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.supportButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("GO TO MOVIES", button.getText().toString());

        button.performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsTheMoviesAndReloadsOnPull() throws Exception {
        // Node a maps an id to its encrypted title; the row shows the decoded title and, for id
        // ep_3, the text after the underscore as "ep: 3".
        db.child("a").child("ep_3").setValue(encode("Movie Three"));
        SupportActivity activity = showMovies(1);
        RecyclerView list = list(activity);
        assertEquals("Movie Three", text(list, 0, R.id.title));
        assertEquals("ep: 3", text(list, 0, R.id.timeDate));

        db.child("a").child("ep_4").setValue(encode("Movie Four"));
        // The refresh listener is read from SwipeRefreshLayout's mListener field and called
        // directly, as a pull would; the reload must pick up ep_4, written after the first load.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.rv.getChildAt(0), "mListener");
        pull.onRefresh();
        waitFor(() -> activity.supportAdapter.getCount() == 2);
    }

    @Test
    public void progressStaysWithoutNodeAAndTheEmptyViewShowsWithoutEntries() throws Exception {
        SupportActivity activity = showMovies(0);
        // With no a node the count stays at 0, and the progress view (child 1) stays shown even
        // after all queued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.rv.getChildAt(1).getVisibility());

        // A value that is not cipher text gives no row, so the reload ends on the empty view
        // (child 2) and hides the progress.
        db.child("a").child("ep_1").setValue("not encoded");
        activity.getSupportDataList();
        waitFor(() -> activity.rv.getChildAt(2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.rv.getChildAt(1).getVisibility());
    }

    private Intent openMovieOne() throws Exception {
        db.child("a").child("m_1").setValue(encode("Movie One"));
        db.child("b").child("m_1").setValue(encode("http://127.0.0.1:1/movie.mp4"));
        SupportActivity activity = showMovies(1);
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click loads the b link and goes through the interstitial first, so the intent
        // appears only after those callbacks have run.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingAMovieFetchesItsLinkShowsTheAdThenPlays() throws Exception {
        Intent intent = openMovieOne();
        assertEquals(OkPlayer.class.getName(), intent.getComponent().getClassName());
        // The intent carries the decoded b link as data and the title and id as extras, which is
        // the form OkPlayer reads.
        assertEquals("http://127.0.0.1:1/movie.mp4", intent.getDataString());
        assertEquals("Movie One", intent.getStringExtra("title"));
        assertEquals("m_1", intent.getStringExtra("id"));
    }

    @Test
    public void aMovieStillPlaysWhenNoAdLoads() throws Exception {
        InterstitialAd.loadErrorCode = 3;
        assertEquals("http://127.0.0.1:1/movie.mp4", openMovieOne().getDataString());
    }

    @Test
    public void aDeadLinkIsReportedAndTheListRefreshesWhenShownAgain() throws Exception {
        // A page without markers resolves to an empty playing link, which makes OkPlayer report a
        // movie that has an id.
        com.sun.net.httpserver.HttpServer site = server(exchange -> respond(exchange, 200, "<html>no video</html>"));
        db.child("a").child("m_2").setValue(encode("Movie Two"));
        ActivityController<SupportActivity> movies = buildActivity(SupportActivity.class).setup();
        waitFor(() -> movies.get().supportAdapter.getCount() == 1);
        // Stopping the list first lets restart run the refresh that the report asks for when the
        // list is shown again.
        movies.pause().stop();

        // The path carries the text that makes RetrieveUrlTask fetch the page; a plain link
        // without it would be played as it is.
        Intent intent = new Intent(app, OkPlayer.class).setData(Uri.parse(url(site, "/drive.google.com/file/d/2")))
                .putExtra("title", "Movie Two").putExtra("id", "m_2");
        OkPlayer player = buildActivity(OkPlayer.class, intent).setup().get();
        waitFor(player::isFinishing);
        site.stop(0);
        // The report writes the encrypted title under c/m_2 and leaves DM's entry for m_2 with an
        // empty link.
        assertEquals("Movie Two", AES256Cipher.AES_Decode((String) dbValue("c/m_2"), Constants.PRIVATE_KEY));
        assertEquals("", app.getDm().getTargetSupport(0).getUrl());
        assertEquals("This movie can't be played, its link is reported", ShadowToast.getTextOfLatestToast());

        movies.restart().start().resume();
        // Showing the list again clears DM's empty-link flag and shows the list view once more.
        assertFalse(app.getDm().isEmptyUrlState());
        assertEquals(View.VISIBLE, movies.get().rv.getChildAt(0).getVisibility());
    }

    @Test
    public void bannerLoadsOnTheMainScreen() {
        MainActivity activity = buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout banner = activity.findViewById(R.id.advLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void dmKeepsItsListWithoutNodeAIgnoresUnknownIdsAndFlagsOnlyMatches() throws Exception {
        DM dm = new DM(app);
        List<String> events = new ArrayList<>();
        // DM reports through InterfaceUtils.mListener with a String[] event; joining its parts
        // gives texts such as "loadSupportData COMPLETE".
        InterfaceUtils.mListener = event -> events.add(String.join(" ", (String[]) event));
        dm.loadSupportData();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        db.child("a").child("x_1").setValue(encode("X"));
        db.child("b").child("other").setValue(encode("http://127.0.0.1:1/other.mp4"));
        dm.loadSupportData();
        dm.loadSupportDetail("other");
        shadowOf(Looper.getMainLooper()).idle();
        // The detail load for "other" sends "loadSupportDetail 0" but leaves the first entry's
        // link "", because "other" is not an id in the a list, which holds only x_1.
        assertEquals("[loadSupportData COMPLETE, loadSupportDetail 0]", events.toString());
        assertEquals("", dm.getTargetSupport(0).getUrl());

        dm.setEmptyUrl("other");
        // setEmptyUrl flags DM and writes c/<id> only for an id in the list: "other" does neither,
        // while x_1 sets the flag.
        assertFalse(dm.isEmptyUrlState());
        assertNull(dbValue("c/other"));
        dm.setEmptyUrl("x_1");
        assertTrue(dm.isEmptyUrlState());
    }
}
