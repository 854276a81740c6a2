/*
 * Displays the surveys from a SurveyEntity given to start(), and lets the user open one, view
 * their user info or close the wall. onCreate() fills the header and the adapter from that entity.
 * getSurveyRequest() can later reload the list through RestGetSurveyIml. It is called directly, by
 * the error dialog's Refresh button, or on the next onResume() after setUpdateSurveys(true).
 * getActivity() returns the latest instance. The isActive flag gates both reloads and dialogs, and
 * onDestroy() cancels any running request.
 */
package com.veldavex.sdk.ui.activity.surveys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.Survey;
import com.veldavex.sdk.model.SurveyEntity;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.rest.RestGetSurveyIml;
import com.veldavex.sdk.ui.activity.BaseActivity;
import com.veldavex.sdk.ui.activity.UserInfoActivity;
import com.veldavex.sdk.ui.adapter.SurveyWallAdapter;
import com.veldavex.sdk.ui.view.ErrorView;
import com.veldavex.sdk.utils.OTUtils;

public class SurveyWallActivity extends BaseActivity implements ErrorView.OnActionListener,
        View.OnClickListener, SurveyWallAdapter.OnSurveyClickListener {
    private static final String SURVEYS_KEY = "surveys_key_bundle";
    private ProgressBar loaderView;
    private ErrorView errorView;
    private View contentView;
    private TextView userInfoBtn;
    private TextView headerTitleView;
    private RestGetSurveyIml restSurveyImp;
    private SurveyWallAdapter surveyWallAdapter;
    private SurveyEntity surveyEntity;
    /**
     * Set true in onResume(). getSurveyRequest(), its success callback and showDialog() act only
     * while it is true.
     */
    public boolean isActive;
    /**
     * Set by setUpdateSurveys(). The next onResume() reloads the surveys once and clears it.
     */
    private boolean isNeedUpdateSurveys;

    /**
     * Holds the most recently created instance for getActivity(). It is replaced on each onCreate
     * and cleared when that instance is destroyed.
     */
    private static SurveyWallActivity activity;

    public static void start(Context context, SurveyEntity surveysData) {
        Intent intent = new Intent(context, SurveyWallActivity.class);
        intent.putExtra(SURVEYS_KEY, surveysData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ot_activity_offer_toro_wall);
        // Recorded before the views are set up, so getActivity() returns this instance even while
        // onCreate() is still running.
        activity = this;
        surveyEntity = (SurveyEntity) getIntent().getSerializableExtra(SURVEYS_KEY);

        contentView = findViewById(R.id.content_view);
        loaderView = findViewById(R.id.loader_view);
        errorView = findViewById(R.id.error_view);

        userInfoBtn = findViewById(R.id.user_info_btn);
        headerTitleView = findViewById(R.id.header_title);

        changeProgressBarColor(this, loaderView);
        OTUtils.initImageLoader(this);
        errorView.setListener(this);
        userInfoBtn.setOnClickListener(this);
        findViewById(R.id.header_close_btn).setOnClickListener(this);
        OTUtils.getAAID(this);
        // initOffersUI() reads surveyEntity, so the extra must be read first.
        initOffersUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // A reload requested while the wall was hidden runs here, after isActive is set, so
        // getSurveyRequest() does not skip it.
        if(isNeedUpdateSurveys){
            getSurveyRequest();
            isNeedUpdateSurveys = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The loader exists only if getSurveyRequest() has run.
        if (restSurveyImp != null) {
            restSurveyImp.cancelAsyncTask();
        }
        // Clears the static reference only if no newer instance has replaced it.
        if (activity == this) activity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The base-class click gate is checked first, and the click time is recorded before any
        // action.
        if (!isCanClick(false)) {
            return;
        }
        setLastClickTime();
        int id = v.getId();
        if (id == R.id.user_info_btn) {
            final OTSurveySettings surveySettings = OTSurveySettings.getInstance();
            final String secretKey = surveySettings.getSecretKey();
            final String appId = surveySettings.getAppId();
            final String userId = surveySettings.getUserId();
            UserInfoActivity.start(this, appId, secretKey, userId, MonetizationToolEnum.SURVEYS);
        } else if (id == R.id.header_close_btn) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The listener is told after the screen goes back. Any exception it throws, including a
        // NullPointerException when no listener is set, is caught and printed so closing still
        // completes.
        try{
            OffersInit.getInstance().getSurveyListener().onOTSurveyClosed();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTryAgain() {
    }


    private void initOffersUI() {
        ImageView footerImage = findViewById(R.id.offer_toro_image_footer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerImage.getLayoutParams();
        TextView emptyView = findViewById(R.id.empty_view);
        ListView listView = findViewById(R.id.offer_list);

        surveyWallAdapter = new SurveyWallAdapter(this, this);
        listView.setAdapter(surveyWallAdapter);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        footerImage.setLayoutParams(params);

        headerTitleView.setText(getString(R.string.ot_earn_currency, surveyEntity.getCurrency()));
        // The currency is formatted into the resource text, which is then parsed as HTML, so
        // markup in the resource appears styled on the button.
        final Spanned spannedMyCurrency = Html.fromHtml(getString(R.string.ot_my_currency, surveyEntity.getCurrency()));
        userInfoBtn.setText(spannedMyCurrency);
        userInfoBtn.setVisibility(View.VISIBLE);

        // Both image caches are emptied each time the wall is built, so survey images are fetched
        // again.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();


        surveyWallAdapter.setCurrencyName(surveyEntity.getCurrency());
        surveyWallAdapter.addItems(surveyEntity.getSurveys());
        listView.setEmptyView(emptyView);
        showContent(loaderView, contentView, true);
    }

    @Override
    public void onSurveyClick(Survey offer) {
        RequestHandler.getInstance().getSurveyOfferRequest(this, offer.getOfferId());
    }


    /**
     * Creates the loader on first use and keeps it for later calls and for onDestroy(). A success
     * with a non-null entity replaces the stored entity and the adapter's items, but only if the
     * screen is still active when the result arrives. Errors are only logged, and an OTException
     * thrown while starting the load is printed.
     */
    public void getSurveyRequest() {
        if (restSurveyImp == null) {
            restSurveyImp = new RestGetSurveyIml();
        }
        if (isActive) {
            try {
                restSurveyImp.loadSurvey(new RestGetSurveyIml.Listener() {
                    @Override
                    public void onSuccessful(Questionnaire questionnaire) {
                        if (questionnaire.getSurveyEntity() != null) {
                            if (isActive) {
                                surveyWallAdapter.clear();
                                surveyEntity = questionnaire.getSurveyEntity();
                                surveyWallAdapter.addItems(surveyEntity.getSurveys());
                                surveyWallAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(OTException error) {
                        Log.v("questions", "error: " + error.getMessage());
                    }
                });
            } catch (OTException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless the screen is active. Refresh dismisses the dialog and retries through
     * getSurveyRequest(), and OK only dismisses it.
     */
    public void showDialog(String errorText) {
        if(isActive) {
            AlertDialog alertDialog = new AlertDialog.Builder(SurveyWallActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(errorText);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Refresh",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getSurveyRequest();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
    }

    /**
     * Returns null before any instance is created and after the latest one is destroyed.
     */
    public static SurveyWallActivity getActivity() {
        return activity;
    }

    public void setUpdateSurveys(boolean isNeedUpdate){
        isNeedUpdateSurveys = isNeedUpdate;
    }
}
