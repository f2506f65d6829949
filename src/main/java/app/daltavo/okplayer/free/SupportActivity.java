/*
 * Lists support movies from DM and opens a chosen one in OkPlayer behind an interstitial ad. The
 * activity registers itself as InterfaceUtils' static listener, asks DM to load the list, and gets
 * the result back in eventCompleted. A tap either goes straight to the ad with the item's url, or
 * first asks DM for the item's details by id. isLoadAdFailed marks a movie waiting for an ad, so
 * the next ad callback shows the ad or opens the player. isLoadUrl lets onResume refresh the list
 * after returning from the player.
 */
package app.daltavo.okplayer.free;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import java.util.ArrayList;

public class SupportActivity extends AppCompatActivity implements InterfaceUtils.EventListener {
    public AdapterItem supportAdapter;
    public EasyRecyclerView rv;
    private InterstitialAd mInterstitial;
    /**
     * True while a tapped movie waits for an ad that was not ready at tap time.
     */
    private boolean  isLoadAdFailed = false;
    /**
     * The movie showSupportView opens; it has to be set before any ad callback reaches that
     * method.
     */
    public SupportInfo targetSupportInfo;
    /**
     * Set when the player is launched so onResume refreshes on return; refreshView clears it.
     */
    private boolean  isLoadUrl = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // Registered in a static field, so only the most recently created screen is the listener
        // until onDestroy clears it.
        InterfaceUtils.mListener = this;

        rv = findViewById(R.id.rv);
        rv.setRefreshingColorResources(R.color.colorPrimary);

        supportAdapter = new AdapterItem(this,new ArrayList<SupportInfo>());
        supportAdapter.setNotifyOnChange(false);

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(supportAdapter);
        rv.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSupportDataList();
            }
        });

        supportAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                SupportInfo supportInfo = supportAdapter.getItem(position);
                if ( rv != null ) {
                    rv.showProgress();
                }

                // A url shorter than 50 characters makes DM load the details by id, and
                // eventCompleted carries on from there. A longer url goes straight to the ad.
                if ( supportInfo.getUrl().length() < 50) {
                    ((OkApp)getApplication()).getDm().loadSupportDetail(supportInfo.getId());
                } else {
                    targetSupportInfo = supportInfo;
                    showAdRequest();
                }
            }
        });

        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the ad preloads the next one and then opens the chosen movie.
                super.onAdClosed();
                isLoadAdFailed = false;
                loadAdRequest();
                showSupportView();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A movie tapped while no ad was ready plays without one.
                if ( isLoadAdFailed) {
                    isLoadAdFailed = false;
                    showSupportView();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the ad only if a tap is waiting for it; otherwise a preloaded ad simply
                // stays loaded for the next tap.
                if ( isLoadAdFailed) {
                    isLoadAdFailed = false;
                    if ( mInterstitial.isLoaded()) {
                        mInterstitial.show();
                    }
                }

            }
        });
        loadAdRequest();
        getSupportDataList();
    }

    public void getSupportDataList(){
        if ( rv != null) {
            rv.showProgress();
        }
        ((OkApp)getApplication()).getDm().loadSupportData();
    }

    @Override
    public void eventCompleted(Object eventData) {
        // eventData is {event name, data}. For "loadSupportDetail", data is the decimal index of
        // the movie in DM's list, and parseInt throws on anything else.
        String[] arr = (String[])eventData;
        String event = arr[0];
        String data = arr[1];
        if( event.equals("loadSupportData")){
            supportAdapter.clear();
            supportAdapter.addAll(((OkApp)getApplication()).getDm().getSupportList());
            refreshView();
        } else if( event.equals("loadSupportDetail")){
            int index = Integer.parseInt(data);
            targetSupportInfo = ((OkApp)getApplication()).getDm().getTargetSupport(index);
            showAdRequest();
        }
    }

    public void showSupportView(){
        isLoadUrl = true;
        Intent i = new Intent( this, OkPlayer.class);
        i.setDataAndType(Uri.parse(targetSupportInfo.getUrl()), "video/*");
        i.putExtra("title",targetSupportInfo.getTitle());
        i.putExtra("id",targetSupportInfo.getId());
        startActivity(i);
    }
    public void refreshView(){
        // Clears isLoadUrl, stops the pull-to-refresh spinner and shows the empty view when the
        // adapter holds no items.
        isLoadUrl = false;
        supportAdapter.notifyDataSetChanged();
        rv.setRefreshing(false);
        if ( supportAdapter.getCount() ==0) {
            rv.showEmpty();
        }
    }

    public void showAdRequest(){
        // A ready ad is shown now, and closing it opens the movie. Otherwise a load starts, and
        // the flag makes onAdLoaded or onAdFailedToLoad finish the job.
        if (mInterstitial.isLoaded()) {
            isLoadAdFailed =false;
            mInterstitial.show();
        } else {
            isLoadAdFailed = true;
            loadAdRequest();
        }
    }
    public void loadAdRequest(){
        AdRequest.Builder builder = new AdRequest.Builder();
        mInterstitial.loadAd(builder.build());
    }

    @Override
    public void onResume(){
        // Refreshes the list when DM reports an empty-url state, clearing that state so it acts
        // once, or when coming back from a launched player.
        boolean ret = ((OkApp)getApplication()).getDm().isEmptyUrlState();
        if ( ret ) {
            this.refreshView();
            ((OkApp) getApplication()).getDm().setEmptyUrlState(false);
        } else if ( isLoadUrl ){
            this.refreshView();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A destroyed screen stops receiving DM's events.
        if (InterfaceUtils.mListener == this) InterfaceUtils.mListener = null;
        super.onDestroy();
    }
}
