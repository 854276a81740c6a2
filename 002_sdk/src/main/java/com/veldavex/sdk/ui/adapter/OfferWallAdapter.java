package com.veldavex.sdk.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.imageloader.core.DisplayImageOptions;
import com.veldavex.sdk.imageloader.core.ImageLoader;
import com.veldavex.sdk.imageloader.core.assist.ImageScaleType;
import com.veldavex.sdk.imageloader.core.imageaware.ImageViewAware;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.utils.displayer.FadeInRoundedBitmapDisplayer;

import java.text.DecimalFormat;

/**
 * Adapter for the offer list. Each row shows name, call to action, amount, currency name and
 * image, and a click on a row hands that row's Offer to the listener.
 */
public class OfferWallAdapter extends BaseListAdapter<Offer> implements Filterable {

    private OnOfferClickListener onOfferClickListener;
    private Context context;
    private DisplayImageOptions options;
    private DecimalFormat df;
    private String currencyName;

    public OfferWallAdapter(Context context, OnOfferClickListener onOfferClickListener) {
        super(context);
        this.onOfferClickListener = onOfferClickListener;
        this.currencyName = "";
        // "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 shows as "12.5", 3.0
        // as "3" and 1.256 as "1.26".
        this.df = new DecimalFormat("#.##");
        this.context = context;
        int IMG_FADE_IN_DURATION = 200;
        // Images are cached in memory and on disk. RGB_565 uses half the memory per pixel of
        // ARGB_8888 but has no alpha. resetViewBeforeLoading clears a recycled row's old image
        // before the new one arrives.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new FadeInRoundedBitmapDisplayer(IMG_FADE_IN_DURATION,
                        (int) context.getResources().getDimension(R.dimen.ot_img_rounded_in_pixels))).build();
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change whenever the data changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Offer offer = getItem(position);
        ViewHolder holder;
        // Views are inflated and looked up only for new rows. Recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.ot_item_offer, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) findViewById(convertView, R.id.name);
            holder.description = (TextView) findViewById(convertView, R.id.description);
            holder.amount = (TextView) findViewById(convertView, R.id.amount);
            holder.currencyName = (TextView) findViewById(convertView, R.id.currency_name);
            holder.imageView = new ImageViewAware((ImageView) convertView.findViewById(R.id.image), false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = offer.getName();
        // TextUtils.isEmpty covers null too, so Html.fromHtml is only called with real text.
        holder.name.setText(TextUtils.isEmpty(name) ? "" : Html.fromHtml(name));

        String description = offer.getCallToAction();
        holder.description.setText(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));

        String sAmount = df.format(offer.getAmount());
        holder.amount.setText(sAmount);
        // Longer amount strings get a smaller font so they fit the row.
        holder.amount.setTextSize(getAmountFontSize(sAmount));

        holder.currencyName.setText(TextUtils.isEmpty(currencyName) ? "" : currencyName);
        holder.currencyName.setTextSize(getCurrencyFontSize(currencyName));

        // The listener is set on every bind, so a recycled row reports the offer it shows now and
        // not an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOfferClickListener.onOfferClick(offer);
            }
        });

        // If getImageUrl returns null, the exception is caught and displayImage receives null.
        // Spaces in the URL are sent as %20.
        String imageURL = null;
        try {
            imageURL = offer.getImageUrl().trim().replaceAll(" ", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageLoader.getInstance().displayImage(imageURL, holder.imageView, options);
        return convertView;
    }

    /**
     * Font size in sp by string length, where the decimal point also counts: "5" gives 27, "12.5"
     * gives 22, and eight or more characters give 12.
     */
    private float getAmountFontSize(String s) {
        int sLen = s.length();
        switch (sLen) {
            case 0:
            case 1:
                return 27;
            case 2:
                return 25;
            case 3:
                return 23;
            case 4:
                return 22;
            case 5:
                return 20;
            case 6:
                return 16;
            case 7:
                return 14;
            default:
                return 12;
        }
    }

    /**
     * Fewer than 10 characters gives 12sp, 10 to 14 gives 10sp, 15 or more gives 7sp. s must not
     * be null.
     */
    private float getCurrencyFontSize(String s) {
        int sLen = s.length();
        if (sLen < 10) {
            return 12;
        } else if (sLen < 15) {
            return 10;
        } else {
            return 7;
        }
    }

    public interface OnOfferClickListener {
        void onOfferClick(Offer offer);
    }

    private static class ViewHolder {
        private TextView name;
        private TextView description;
        private TextView amount;
        private TextView currencyName;
        private ImageViewAware imageView;
    }
}
