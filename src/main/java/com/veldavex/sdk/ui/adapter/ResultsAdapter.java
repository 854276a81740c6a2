/*
 * Binds each Result to a recycled list row showing offer name, click status, timestamp, amount
 * with currency, and a button that opens MissingActivity for that offer. A row is inflated only
 * when no view is recycled, and its child views are cached in a ViewHolder kept as the view's tag,
 * so later calls only rebind. The currency name from setCurrencyName feeds every row's amount,
 * button label and MissingActivity extras, so rows bound before it is set keep the old text until
 * rebound. Button visibility depends on the tool type fixed at construction and on the click's
 * status and age.
 */
package com.veldavex.sdk.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.Result;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.ui.activity.MissingActivity;
import com.veldavex.sdk.utils.DateTime;
import com.veldavex.sdk.utils.OTUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ResultsAdapter extends BaseListAdapter<Result> {

    /**
     * Fixed at construction; SURVEYS hides the missing button on every row whatever the click
     * data.
     */
    private MonetizationToolEnum toolType;
    /**
     * Starts empty so the amount text and button label never show "null" before setCurrencyName is
     * called.
     */
    private String currencyName;
    /**
     * Prints at most two decimals and drops trailing zeros: 12.5 gives "12.5", 3.0 gives "3",
     * 2.456 rounds to "2.46".
     */
    private DecimalFormat df;

    public ResultsAdapter(Context context, MonetizationToolEnum toolType) {
        super(context);
        this.currencyName = "";
        this.df = new DecimalFormat("#.##");
        this.toolType = toolType;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Result result = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The caller adds the returned row, so it is not attached here; passing parent still
            // applies its layout params.
            convertView = inflater.inflate(R.layout.ot_item_click, parent, false);
            holder = new ViewHolder();
            holder.rootView = findViewById(convertView, R.id.root);
            holder.timestamp = findViewById(convertView, R.id.timestamp);
            holder.offerName = findViewById(convertView, R.id.offer_name);
            holder.amount = findViewById(convertView, R.id.amount);
            holder.clickStatus = findViewById(convertView, R.id.click_status);
            holder.missingBtn = findViewById(convertView, R.id.missing_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Alternates by position parity: rows 0, 2, 4 take the first color and odd rows the
        // second.
        int backgroundColor = (position % 2 == 0) ? OTUtils.getColorWrapper(context, R.color.ot_list_item_first) :
                OTUtils.getColorWrapper(context, R.color.ot_list_item_second);
        holder.rootView.setBackgroundColor(backgroundColor);

        String offerName = result.getOfferName();
        // Null or empty text becomes "" so Html.fromHtml never sees null; other text is parsed as
        // HTML, so markup renders.
        holder.offerName.setText(TextUtils.isEmpty(offerName) ? "" : Html.fromHtml(offerName));

        String clickStatus = result.getClickStatus();
        holder.clickStatus.setText(TextUtils.isEmpty(clickStatus) ? "" : Html.fromHtml(clickStatus));

        final Date date = result.getDate();

        // The currency name is inserted into the string resource and the result parsed as HTML.
        holder.missingBtn.setText(
                Html.fromHtml(
                    context.getString(
                        R.string.ot_missing_currency,
                        currencyName
                    )
                )
        );

        // Visibility is set on every bind because a recycled row keeps its previous state;
        // INVISIBLE keeps the button's space in the layout.
        if (toolType == MonetizationToolEnum.SURVEYS) {
            holder.missingBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.missingBtn.setVisibility((isNeedShowMissingButton(clickStatus, date)) ?
                    View.VISIBLE : View.INVISIBLE);
        }

        String stringDate = DateTime.convertDateToEdtString(date);
        holder.timestamp.setText(TextUtils.isEmpty(stringDate) ? "" : stringDate);

        String amount =  df.format(result.getAmount()) + " " + currencyName;
        holder.amount.setText(amount);

        // A fresh listener on each bind captures this position's result, so a recycled row opens
        // the offer it now shows.
        holder.missingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissingActivity.start(context, currencyName, result.getOfferId(), result.getOfferName(),
                        result.getSecToken());
            }
        });
        return convertView;
    }

    /**
     * True only when the status is exactly "clicked" and the minutes from the click date to now
     * lie between 30 and 20160 inclusive: 45 minutes shows the button, 20 minutes or 15 days
     * (21600) hides it. A NullPointerException anywhere, such as from a null status, yields false.
     */
    private boolean isNeedShowMissingButton(String clickStatus, Date date) {
        try {
            if (!clickStatus.equals("clicked")) {
                return false;
            }

            long MIN_DIFF_IN_MINUTES = 30;
            //2 weeks
            long MAX_DIFF_IN_MINUTES = 14 * 24 * 60;

            Date currentDate = new Date();
            long diff = DateTime.getDateDiff(date, currentDate, TimeUnit.MINUTES);

            return diff >= MIN_DIFF_IN_MINUTES && diff <= MAX_DIFF_IN_MINUTES;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private static class ViewHolder {
        private ViewGroup rootView;
        private TextView timestamp;
        private TextView offerName;
        private TextView amount;
        private TextView clickStatus;
        private TextView missingBtn;
    }
}
