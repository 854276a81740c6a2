/*
 * Shows a user's results for one monetization tool and the currency they are counted in. start()
 * packs the app id, secret, user id and the tool's int value into Intent extras, and onCreate
 * reads them back, wires the views and adapter, then asks RestUserInfoImp for the data. On success
 * the header texts and adapter are filled, the list is sorted newest first and the content
 * replaces the loader. Any OTException, whether thrown at once or delivered to onError, goes to
 * processingOTException with errorView, whose retry callback reruns the same load.
 */
package com.veldavex.sdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Result;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.server.rest.RestUserInfoImp;
import com.veldavex.sdk.ui.adapter.ResultsAdapter;
import com.veldavex.sdk.ui.view.ErrorView;
import com.veldavex.sdk.utils.OTUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class UserInfoActivity extends BaseActivity implements ErrorView.OnActionListener, View.OnClickListener {

    public static final String APP_ID_INFO_KEY = "app_id_info_key";
    public static final String SECRET_INFO_KEY = "secret_info_key";
    public static final String USER_ID_INFO_KEY = "user_id_info_key";
    public static final String TOOL_TYPE_KEY = "tool_type_key";
    private String appId;
    private String secretKey;
    private String userId;
    private MonetizationToolEnum toolType;

    private ProgressBar loaderView;
    private ErrorView errorView;
    private View contentView;
    private TextView titleCurrencyView;
    private TextView headerTitleView;

    private RestUserInfoImp restUserInfoImp;
    private ResultsAdapter resultsAdapter;

    /**
     * The tool is stored as getValue() rather than the enum itself; onCreate turns it back with
     * values()[type - 1], so each value must equal its constant's position plus one.
     */
    public static void start(Context context, String appId, String secretKey, String userId, MonetizationToolEnum type) {

        final Intent intent = new Intent(context, UserInfoActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString(APP_ID_INFO_KEY, appId);
        bundle.putString(SECRET_INFO_KEY, secretKey);
        bundle.putString(USER_ID_INFO_KEY, userId);
        bundle.putInt(TOOL_TYPE_KEY, type.getValue());
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /******************************************************************************************
     ****                                     Override                                     ****
     ******************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ot_activity_ot_user_info);

        contentView = findViewById(R.id.content_view);
        loaderView = findViewById(R.id.loader_view);
        errorView = findViewById(R.id.error_view);
        titleCurrencyView = findViewById(R.id.title_currency);
        headerTitleView = findViewById(R.id.header_title);
        final ListView listView = findViewById(R.id.offer_list);
        final TextView emptyView = findViewById(R.id.empty_view);

        final Intent it = getIntent();
        final Bundle bundle = it.getExtras();

        appId = bundle.getString(APP_ID_INFO_KEY);
        secretKey = bundle.getString(SECRET_INFO_KEY);
        userId = bundle.getString(USER_ID_INFO_KEY);
        final int type = bundle.getInt(TOOL_TYPE_KEY);
        // Valid stored values run from 1 to the number of constants, so a value of 1 selects the
        // first constant.
        toolType = MonetizationToolEnum.values()[type - 1];

        changeProgressBarColor(this, loaderView);

        // Content stays hidden until the request succeeds, when the same helper is called with
        // true.
        showContent(loaderView, contentView, false);
        OTUtils.initImageLoader(this);
        errorView.setListener(this);
        listView.setEmptyView(emptyView);

        resultsAdapter = new ResultsAdapter(this, toolType);
        listView.setAdapter(resultsAdapter);

        loadUserInfo();

        findViewById(R.id.header_close_btn).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // The pending request is cancelled before the activity goes away; the null check covers a
        // client that was never created.
        if (restUserInfoImp != null) {
            restUserInfoImp.cancelAsyncTask();
        }
        super.onDestroy();
    }

    @Override
    public void onTryAgain() {
        // A retry reuses the existing client and the app id, secret, user id and tool read in
        // onCreate.
        loadUserInfo();
    }

    @Override
    public void onClick(View view) {
        // A rejected click returns before setLastClickTime, so only accepted clicks update the
        // stored time.
        if (!isCanClick(false)) {
            return;
        }

        setLastClickTime();

        if (view.getId() == R.id.header_close_btn) {
            onBackPressed();
        }
    }

    private void loadUserInfo() {
        try {
            // The client is created once and kept, so retries reuse it and onDestroy can cancel
            // its work.
            if (restUserInfoImp == null) {
                restUserInfoImp = new RestUserInfoImp();
            }
            sendUserInfoRequest();

        } catch (OTException error) {
            // A synchronous failure takes the same path as the asynchronous onError below.
            processingOTException(error, errorView);
        }
    }

    private void sendUserInfoRequest() throws OTException {

        restUserInfoImp.loadUserInfo(new RestUserInfoImp.Listener() {
            @Override
            public void onSuccessful(final String currencyName, final ArrayList<Result> results) {

                headerTitleView.setText(getString(R.string.ot_your_currency, currencyName));

                titleCurrencyView.setText(capitalize(currencyName));

                resultsAdapter.setCurrencyName(currencyName);
                // Items are added first and then sorted, so the ordering covers the whole list the
                // adapter holds.
                resultsAdapter.addItems(results);
                // newest results first
                resultsAdapter.sort(new Comparator<Result>() {
                    @Override
                    public int compare(Result lhs, Result rhs) {
                        try {
                            // rhs is compared with lhs to give descending order. If the comparison
                            // throws on a null date, results without a date go last.
                            return rhs.getDate().compareTo(lhs.getDate());
                        } catch (Exception e) {
                            // The catch handles any exception, not only a missing date; if lhs has
                            // a date and rhs does not, -1 keeps lhs ahead.
                            return lhs.getDate() == null ? (rhs.getDate() == null ? 0 : 1) : -1;
                        }
                    }
                });

                showContent(loaderView, contentView, true);
            }

            @Override
            public void onError(OTException error) {
                processingOTException(error, errorView);
            }
        }, appId, secretKey, userId, toolType);
    }

    /**
     * Math.min keeps both substring calls in range for an empty caption, which comes back as an
     * empty string. For example, "coins" becomes "C" + "oins" = "Coins". toUpperCase uses the
     * device's default locale.
     */
    private String capitalize (String caption) {
        return caption.substring(0, Math.min(caption.length(), 1)).toUpperCase() +
                caption.substring(Math.min(caption.length(), 1));
    }
}
