/*
 * Shows a list of offers for the wall type passed in the launching intent. onCreate reads that
 * type, builds the matching adapter, and then does one of two things: it shows an error message
 * passed in the intent, or it requests offers through a single reused RestOffersImp. That
 * request's listener fills in the header, the user info button and the adapter, then swaps the
 * loader for the content. The same load runs again on restart and on the error view's try-again
 * action. A tapped offer goes to the video lab, to a video screen, or, once the advertising id
 * arrives, to an in-app browser with tracking parameters added. Leaving through back or the close
 * button broadcasts a closed callback limited to the app's own package.
 */
package com.veldavex.sdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTVideoLabSettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.VeldaVexReceiver;
import com.veldavex.sdk.sdk.Videolab;
import com.veldavex.sdk.server.rest.RestImpressionsIml;
import com.veldavex.sdk.server.rest.RestOffersImp;
import com.veldavex.sdk.ui.adapter.NonIncentWallAdapter;
import com.veldavex.sdk.ui.adapter.OfferWallAdapter;
import com.veldavex.sdk.ui.view.ErrorView;
import com.veldavex.sdk.utils.AAIDTask;
import com.veldavex.sdk.utils.OTConstants;
import com.veldavex.sdk.utils.OTUtils;

import java.util.ArrayList;

/**
 * The activity is its own listener for the error view's retry, for header button clicks and for
 * offer taps from either adapter.
 */
public class VeldaVexWallActivity extends BaseActivity implements ErrorView.OnActionListener, View.OnClickListener,
        OfferWallAdapter.OnOfferClickListener, NonIncentWallAdapter.OnOfferNClickListener {

    /**
     * Intent extra keys written by start and read back in onCreate. BUNDLE_OFFER_TYPE holds a
     * serializable MonetizationToolEnum.
     */
    public static final String BUNDLE_OFFER_TYPE = "bundle_offer_type";
    /**
     * Matched as a substring of the offer name in onOfferClick, with both sides lowercased, so a
     * name such as "Watch VideoLab" matches.
     */
    public static final String PATTERN_VIDEO_LAB = "videolab";
    public static final String ERROR_MESSAGE = "error_message";
    private ProgressBar loaderView;
    private ErrorView errorView;
    private View contentView;
    private TextView userInfoBtn;
    private TextView headerTitleView;
    /**
     * Created by the first loadOffers and reused for every later load. onDestroy cancels its
     * pending task.
     */
    private RestOffersImp restOffersImp;
    /**
     * At most one of the two adapters is created, the one that matches currentWallType. The other
     * stays null, and the success listener writes only into the matching one.
     */
    private OfferWallAdapter offerWallAdapter;
    private NonIncentWallAdapter offerWallNIAdapter;
    /**
     * Set once in onCreate. It picks the adapter, the request method, the header title and the
     * source of the user id.
     */
    public MonetizationToolEnum currentWallType;
    /**
     * An empty string means there is no error. Any other value makes every loadOffers show it
     * instead of requesting offers.
     */
    public String errorMessage = "";

    public static void start(Context context, MonetizationToolEnum type) {
        start(context, type, null);
    }

    /**
     * Opens the wall only when OTUtils.isDependenciesConnected approves; otherwise the call does
     * nothing and shows no feedback.
     */
    public static void start(Context context, MonetizationToolEnum type, String err) {
        if (OTUtils.isDependenciesConnected(context)) {
            Intent intent = new Intent(context, VeldaVexWallActivity.class);
            intent.putExtra(BUNDLE_OFFER_TYPE, type);
            // A null err adds no extra, so onCreate's hasExtra check stays false and offers are
            // requested normally.
            if (err != null) {
                intent.putExtra(ERROR_MESSAGE, err);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ot_activity_offer_toro_wall);

        // The cast expects start to have stored an enum under this key.
        currentWallType = (MonetizationToolEnum) getIntent().getSerializableExtra(BUNDLE_OFFER_TYPE);

        contentView = findViewById(R.id.content_view);
        loaderView = findViewById(R.id.loader_view);
        errorView = findViewById(R.id.error_view);
        userInfoBtn = findViewById(R.id.user_info_btn);
        headerTitleView = findViewById(R.id.header_title);

        changeProgressBarColor(VeldaVexWallActivity.this, loaderView);

        // The loader stays visible and the content hidden until the success listener passes true.
        showContent(loaderView, contentView, false);
        // Set up before any rows bind, because getView and the success listener both call
        // ImageLoader.getInstance.
        OTUtils.initImageLoader(this);

        errorView.setListener(this);

        // Must run before loadOffers: it creates the adapter the success listener writes into.
        // The type must not be null, because a switch on a null enum throws NullPointerException.
        initWallByType(currentWallType);

        // errorMessage has to be set before loadOffers, which reads it to decide between showing
        // the error and requesting offers.
        final boolean errorExists = getIntent().hasExtra(ERROR_MESSAGE);
        if (errorExists) {
            errorMessage = getIntent().getStringExtra(ERROR_MESSAGE);
        }

        loadOffers();
        userInfoBtn.setOnClickListener(this);

        findViewById(R.id.header_close_btn).setOnClickListener(this);

        // Started at creation. onOfferClick later checks AAIDTask.AAID to decide whether to show
        // the loader while it waits for the id.
        OTUtils.getAAID(this);

        // log impression event
        RestImpressionsIml restImpressions = new RestImpressionsIml();
        // Logged once per onCreate and not on restart, with the current wall type and a null first
        // argument.
        restImpressions.sendImpressions(null, currentWallType);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Offers are requested again each time the activity comes back from the stopped state.
        // The success listener clears the adapter before adding, so the list is not doubled.
        loadOffers();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request on the reused instance, because its listener updates this
        // activity's views.
        if (restOffersImp != null) {
            restOffersImp.cancelAsyncTask();
        }
        super.onDestroy();
    }

    @Override
    public void onTryAgain() {
        loadOffers();
    }

    /*
        Load offers
     */

    private void loadOffers() {
        try {
            if (restOffersImp == null) {
                restOffersImp = new RestOffersImp();
            }
            // A non-empty message from the launching intent short-circuits the network. Every
            // load, including each retry and each restart, shows the same critical error with code
            // 1008.
            if (!errorMessage.equals("")) {
                final OTException error = new OTException(ErrorCode.FROM_SERVER, errorMessage, ErrorLevel.CRITICAL);
                processingOTException(error, errorView);
            } else {
                sendGetOffersRequest();
            }

        } catch (OTException error) {
            // An OTException thrown synchronously by sendGetOffersRequest goes to the same error
            // view as one delivered through the listener's onError.
            processingOTException(error, errorView);
        }
    }

    private void sendGetOffersRequest() throws OTException {
        RestOffersImp.Listener listener = new RestOffersImp.Listener() {
            @Override
            public void onSuccessful(String currencyName, int offersCount, ArrayList<Offer> offers) {
                // The non-incent wall gets a fixed title. Every other type puts the currency name
                // into the title.
                if (currentWallType == MonetizationToolEnum.NON_INCENT_WALL) {
                    headerTitleView.setText(getString(R.string.ot_non_incent_title));
                } else {
                    headerTitleView.setText(getString(R.string.ot_earn_currency, currencyName));
                }

                // The formatted resource is parsed as HTML, so any markup in it or in currencyName
                // is rendered rather than shown literally.
                Spanned spannedMyCurrency = Html.fromHtml (getString(R.string.ot_my_currency, currencyName));
                userInfoBtn.setText(spannedMyCurrency);

                // Only the offer wall makes the button visible. Nothing here hides it, so on other
                // types it keeps its layout visibility.
                if (currentWallType == MonetizationToolEnum.OFFER_WALL) {
                    userInfoBtn.setVisibility(View.VISIBLE);
                }
                // Both image caches are cleared before the new items are added, so their images
                // are loaded again rather than taken from cache.
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                // addItems appends, so the rows of an earlier load (restart, try again) are
                // cleared first.
                if (currentWallType == MonetizationToolEnum.OFFER_WALL) {
                    offerWallAdapter.setCurrencyName(currencyName);
                    offerWallAdapter.clear();
                    offerWallAdapter.addItems(offers);
                } else if (currentWallType == MonetizationToolEnum.NON_INCENT_WALL) {
                    offerWallNIAdapter.setCurrencyName(currencyName);
                    offerWallNIAdapter.clear();
                    offerWallNIAdapter.addItems(offers);
                }

                // The loader is swapped for the list only after the adapter holds the new rows.
                showContent(loaderView, contentView, true);
            }

            @Override
            public void onError(OTException error) {
                // Shares processingOTException with the synchronous catch in loadOffers, so both
                // kinds of failure look the same.
                processingOTException(error, errorView);
            }
        };

        // Any type other than OFFER_WALL requests non-incent offers.
        if (currentWallType == MonetizationToolEnum.OFFER_WALL) {
            restOffersImp.loadOffers(listener);
        } else {
            restOffersImp.loadNonIncentOffers(listener);
        }
    }

    @Override
    public void showContent(View loaderView, View contentView, boolean shownContent) {
        if (shownContent) {
            // GONE takes the hidden view out of layout, not just out of sight.
            loaderView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            loaderView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        // A tap that isCanClick rejects returns before setLastClickTime, so only accepted taps
        // update the last click time.
        if (!isCanClick(false)) {
            return;
        }

        setLastClickTime();

        // The user info button always opens the offer wall's user info with ids from the offer
        // wall settings, whatever the current wall type.
        int viewId = v.getId();
        if (viewId == R.id.user_info_btn) {
            OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();
            String secretKey = offerWallSettings.getSecretKey();
            String appId = offerWallSettings.getAppId();
            String userId = offerWallSettings.getUserId();
            UserInfoActivity.start(this, appId, secretKey, userId, MonetizationToolEnum.OFFER_WALL);
        } else if (viewId == R.id.header_close_btn) {
            // The close button goes through onBackPressed, so it sends the same closed broadcast
            // as the back key.
            onBackPressed();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sent after super.onBackPressed, so the activity is already finishing when the receiver
        // gets it.
        sendIntent(VeldaVexReceiver.OW_CLOSED);
    }

    @Override
    public void onOfferClick(final Offer offer) {

        // A null name skips the video lab check. A matching name also needs the video lab settings
        // to be initialized, or the offer falls through to the branches below.
        if (offer.getName() !=null && offer.getName().toLowerCase().contains(PATTERN_VIDEO_LAB.toLowerCase())
                && OTVideoLabSettings.getInstance().isInitialized()){
            Videolab.getInstance().start(this);
        }
        else {
            // An offer with a video URL opens the video screen only on walls other than
            // non-incent. On the non-incent wall it opens in the browser like any other offer.
            if (!TextUtils.isEmpty(offer.getVideoUrl()) && currentWallType != MonetizationToolEnum.NON_INCENT_WALL) {
                VideoActivity.start(this, offer, OTOfferWallSettings.getInstance().getUserId(),
                        VideoActivity.VideoType.OFFER_WALL);
            } else {
                if (TextUtils.isEmpty(AAIDTask.AAID)) {
                    // The loader appears only when no id is stored yet. The callback then hides it
                    // with INVISIBLE, which keeps its layout space, unlike GONE.
                    loaderView.setVisibility(View.VISIBLE);
                }
                OTUtils.getAAID(VeldaVexWallActivity.this, new AAIDTask.OnAAIDCallback() {
                    @Override
                    public void onAAIDCallback(String aaid) {
                        loaderView.setVisibility(View.INVISIBLE);
                        if (!TextUtils.isEmpty(aaid)) {
                            // The offer URL is normalized with the user id for the current wall
                            // type before the tracking parameters are added. The subids below
                            // always come from the offer wall settings, even on the non-incent
                            // wall.
                            String url = OTUtils.normalizeOfferUrl(offer.getUrl(), getWallUserId());
                            Uri uri = Uri.parse(url);
                            Uri.Builder builder = uri.buildUpon();
                            // gaid is always appended. Each subid is appended only when non-null,
                            // and an empty string still adds an empty parameter. For example,
                            // "…?o=5" becomes "…?o=5&gaid=X&subid1=Y".
                            builder.appendQueryParameter(OTConstants.PARAMETER_GAID, aaid);

                            final String subid1 = OTOfferWallSettings.getInstance().getSubid1();
                            if (subid1 != null){
                                builder.appendQueryParameter(OTConstants.SUB_ID1_PARAMETER_KEY, subid1);
                            }
                            final String subid2 = OTOfferWallSettings.getInstance().getSubid2();
                            if (subid2 != null){
                                builder.appendQueryParameter(OTConstants.SUB_ID2_PARAMETER_KEY, subid2);
                            }
                            final String subid3 = OTOfferWallSettings.getInstance().getSubid3();
                            if (subid3 != null){
                                builder.appendQueryParameter(OTConstants.SUB_ID3_PARAMETER_KEY, subid3);
                            }

                            OTUtils.openInAppBrowser(VeldaVexWallActivity.this, builder.build());
                        } else {
                            // A null or empty id cancels the open and only shows a short toast.
                            Toast.makeText(VeldaVexWallActivity.this, "Can't get advertising ID!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    private void sendIntent(String typeName) {
        // The setAction call below replaces the action given to this constructor. setPackage
        // limits delivery to receivers inside this app's package.
        Intent intent = new Intent("OTIntent");
        intent.putExtra(VeldaVexReceiver.CALLBACK_TYPE, typeName);
        intent.setAction(VeldaVexReceiver.ACTION);
        intent.setPackage(getPackageName());
        // FLAG_RECEIVER_FOREGROUND exists from API 16 onward, so older versions send the broadcast
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        sendBroadcast(intent);
    }

    /**
     * Init current type view
     */
    private void initWallByType(MonetizationToolEnum type) {
        // The cast requires the footer image's parent to be a RelativeLayout.
        ImageView footerImage = findViewById(R.id.offer_toro_image_footer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerImage.getLayoutParams();

        TextView emptyView = findViewById(R.id.empty_view);
        ListView listView = findViewById(R.id.offer_list);

        // A type that matches neither case creates no adapter, and the list is left without one.
        switch (type) {
            case OFFER_WALL: {
                offerWallAdapter = new OfferWallAdapter(this, this);
                listView.setAdapter(offerWallAdapter);

                // Only the offer wall aligns the footer image to the parent's right edge.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                footerImage.setLayoutParams(params);
            }
            break;
            case NON_INCENT_WALL: {
                offerWallNIAdapter = new NonIncentWallAdapter(this, this);
                listView.setAdapter(offerWallNIAdapter);
            }
            break;
        }


        // The empty view shows while the adapter has no rows, and also when the list has no
        // adapter at all.
        listView.setEmptyView(emptyView);
    }

    private String getWallUserId(){
        // Any type other than the non-incent wall uses the offer wall user id.
        if (currentWallType == MonetizationToolEnum.OFFER_WALL){
            return OTOfferWallSettings.getInstance().getUserId();
        } else if (currentWallType == MonetizationToolEnum.NON_INCENT_WALL){
            return OTOfferWallNonIncentSettings.getInstance().getUserId();
        } else {
            return OTOfferWallSettings.getInstance().getUserId();
        }
    }
}
