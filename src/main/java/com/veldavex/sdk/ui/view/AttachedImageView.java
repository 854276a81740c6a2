/*
 * A view that inflates the attached-image layout into itself and holds a picture path beside the
 * ImageView that displays it. Clicks anywhere on the view go to the listener given at
 * construction, which receives the view itself and can read the path and image view back from it.
 */
package com.veldavex.sdk.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldavex.sdk.R;

public class AttachedImageView extends RelativeLayout implements OnClickListener {

    private String picturePath;
    private OnAttachedImageListener onAttachedImageListener;
    private ImageView imageView;

    /**
     * Inflates nothing and sets no click handler, so getImageView and getPicturePath return null.
     */
    @SuppressWarnings("unused")
    public AttachedImageView(Context context) {
        super(context);
    }

    public AttachedImageView(Context context, String picturePath, OnAttachedImageListener onAttachedImageListener) {
        super(context);
        this.picturePath = picturePath;
        this.onAttachedImageListener = onAttachedImageListener;
        LayoutInflater.from(context).inflate(R.layout.ot_view_attached_image, this, true);
        imageView = findViewById(R.id.image);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener the click is ignored.
        if (onAttachedImageListener != null) {
            onAttachedImageListener.onAttachedImageClick(this);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public interface OnAttachedImageListener {
        void onAttachedImageClick(AttachedImageView view);
    }
}
