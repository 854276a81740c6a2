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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.utils.displayer.FadeInRoundedBitmapDisplayer;

import java.text.DecimalFormat;

/**
 * List adapter for offers. Each row shows the offer name, call-to-action text, amount, currency
 * name and an image. Clicking a row hands the offer to the listener.
 */
public class OfferWallAdapter extends BaseListAdapter<Offer>
        implements Filterable {

    private Context context;
    private DecimalFormat df;
    private OnOfferClickListener onOfferClickListener;
    private DisplayImageOptions options;
    private String currencyName;

    public OfferWallAdapter(final Context context, final OnOfferClickListener onOfferClickListener) {
        super(context);
        this.onOfferClickListener = onOfferClickListener;
        this.currencyName = "";
        this.df = new DecimalFormat("#.##");
        this.context = context;
        int IMG_FADE_IN_DURATION = 200;
        // Images are cached in memory and on disk. A recycled row's old image is cleared before
        // the new one loads. Bitmaps use RGB_565, which has no alpha and takes half the memory of
        // ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new FadeInRoundedBitmapDisplayer(IMG_FADE_IN_DURATION,
                        (int) context.getResources().getDimension(R.dimen.ot_img_rounded_in_pixels)))
                .build();
    }

    /**
     * Only rows bound after this call use the new name. Call notifyDataSetChanged to refresh the
     * rows already visible.
     */
    public void setCurrencyName(final String cName) {
        currencyName = cName;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids change whenever the list contents change.
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final Offer offer = getItem(position);
        final ViewHolder holder;
        // Rows are recycled. View lookups happen once per inflated row, and every field below must
        // be rebound on each call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ot_item_offer, viewGroup, false);
            holder = new ViewHolder();
            holder.name = findViewById(view, R.id.name);
            holder.description = findViewById(view, R.id.description);
            holder.amount = findViewById(view, R.id.amount);
            holder.currencyName = findViewById(view, R.id.currency_name);
            holder.imageView = new ImageViewAware((ImageView) view.findViewById(R.id.image), false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String str = offer.getName();
        // Null or empty text becomes "", so a recycled row does not keep the previous offer's
        // text.
        holder.name.setText(!TextUtils.isEmpty(str) ? Html.fromHtml(str) : "");
        str = offer.getCallToAction();
        holder.description.setText(!TextUtils.isEmpty(str) ? Html.fromHtml(str) : "");
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.5 gives "12.5", 3.456
        // gives "3.46", and 10.0 gives "10".
        String sAmount = df.format(offer.getAmount());
        holder.amount.setText(sAmount);
        // Longer amount strings get a smaller font so they fit the row.
        holder.amount.setTextSize(getAmountFontSize(sAmount));
        holder.currencyName.setText(!TextUtils.isEmpty(currencyName) ? currencyName : "");
        holder.currencyName.setTextSize(getCurrencyFontSize(currencyName));

        // A new listener is set on every bind, so a recycled row opens the offer it currently
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOfferClickListener.onOfferClick(offer);
            }
        });

        String url = null;
        try {
            // Spaces are percent-encoded, for example "a b.png" becomes "a%20b.png". A null URL
            // throws here; the exception is caught and url stays null, and displayImage is still
            // called with it.
            url = offer.getImageUrl().trim().replaceAll(" ", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageLoader.getInstance().displayImage(url, holder.imageView, options);

        return view;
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

    private static class ViewHolder {
        private TextView currencyName;
        private TextView name;
        private TextView description;
        private TextView amount;
        private ImageViewAware imageView;
    }

    public interface OnOfferClickListener {
        void onOfferClick(Offer offer);
    }
}
