/*
 * Screen for reporting a missing reward for an offer. start packs the currency name, offer id,
 * offer name and security token into intent extras, and onCreate reads them back and wires the
 * buttons and text watchers. After READ_EXTERNAL_STORAGE is granted, the user picks up to three
 * gallery images. Each one is loaded through ImageLoader and added to attachedImagesLayout only
 * when the load succeeds, and that layout's children are the list of attachments. The submit
 * button stays enabled only while the email is valid, the description is non-empty and at least
 * one image is attached. Submitting sends a MissingForm under a progress dialog and finishes on
 * success.
 */
package com.veldavex.sdk.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.veldavex.sdk.model.MissingForm;
import com.veldavex.sdk.server.rest.RestMissingFormImp;
import com.veldavex.sdk.ui.view.AttachedImageView;
import com.veldavex.sdk.utils.FieldValidator;
import com.veldavex.sdk.utils.ImageHelper;
import com.veldavex.sdk.utils.OTConstants;
import com.veldavex.sdk.utils.OTUtils;
import com.veldavex.sdk.utils.RealPathUtil;
import com.veldavex.sdk.utils.SizeUtility;

import java.util.ArrayList;

public class MissingActivity extends BaseActivity implements View.OnClickListener,
        AttachedImageView.OnAttachedImageListener {
    private long offerId;
    private String secToken;
    private EditText emailView;
    private EditText descriptionView;
    private LinearLayout attachedImagesLayout;
    private Button submitBtn;
    protected ImageLoader mImageLoader;

    /**
     * Takes the ImageLoader singleton at construction, before onCreate runs
     * OTUtils.initImageLoader.
     */
    public MissingActivity() {
        mImageLoader = ImageLoader.getInstance();
    }

    public static void start(Context context, String currencyName, long offerId,
                             String offerName, String secToken) {
        Bundle bundle = new Bundle();
        bundle.putString(OTConstants.BUNDLE_CURRENCY_NAME, currencyName);
        bundle.putLong(OTConstants.BUNDLE_OFFER_ID, offerId);
        bundle.putString(OTConstants.BUNDLE_OFFER_NAME, offerName);
        bundle.putString(OTConstants.BUNDLE_SEC_TOKEN, secToken);

        Intent intent = new Intent(context, MissingActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ot_activity_missing);
        OTUtils.initImageLoader(this);

        emailView = findViewById(R.id.email);
        descriptionView = findViewById(R.id.description);
        attachedImagesLayout = findViewById(R.id.attached_images_layout);
        submitBtn = findViewById(R.id.submit);
        TextView headerTitleView = findViewById(R.id.header_title);
        TextView offerNameView = findViewById(R.id.offer_name);
        TextView completedThisOffer = findViewById(R.id.completed_this_offer);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            offerId = bundle.getLong(OTConstants.BUNDLE_OFFER_ID);
            secToken = bundle.getString(OTConstants.BUNDLE_SEC_TOKEN);
            // The empty-string defaults keep the formatted titles from reading "null" when an
            // extra is absent.
            String currencyName = bundle.getString(OTConstants.BUNDLE_CURRENCY_NAME, "");
            headerTitleView.setText(getString(R.string.ot_missing_currency_title, currencyName));
            completedThisOffer.setText(getString(R.string.ot_completed_this_offer, currencyName));
            String offerName = bundle.getString(OTConstants.BUNDLE_OFFER_NAME, "");
            // The offer name is inserted into a string resource and rendered with Html.fromHtml,
            // so markup in that resource takes effect.
            offerNameView.setText(Html.fromHtml(getString(R.string.ot_offer_name, offerName)));
        } else {
            // finish() only schedules closing, so the listener wiring below still runs.
            this.finish();
        }

        submitBtn.setOnClickListener(this);
        findViewById(R.id.header_close_btn).setOnClickListener(this);
        findViewById(R.id.select_photo_btn).setOnClickListener(this);

        // One watcher is shared by both fields, so an edit to either one recomputes whether submit
        // is enabled.
        MyTextWatcher textWatcher = new MyTextWatcher();
        emailView.addTextChangedListener(textWatcher);
        descriptionView.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
                // This is the request code given to onTakePhoto, both from the photo button and
                // after the permission is granted.
                case OTConstants.REQUEST_CODE_PICK_IMAGE:
                    // A null result intent is treated the same as a cancelled pick.
                    if (resultCode == RESULT_OK && null != data) {
                        handleGalleryResult(data);
                    } else {
                        Toast.makeText(MissingActivity.this,
                                getString(R.string.you_have_not_picked_image), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(MissingActivity.this,
                    getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This matches the code used when requesting READ_EXTERNAL_STORAGE. On grant the picker
            // opens directly; the three-image check is made only in onSelectPhotoBtnClick.
            case OTConstants.REQUEST_CODE_STORAGE_PERMISSIONS:
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied permission does nothing, and the user must tap the photo button
                    // again.
                    ImageHelper.getInstance().onTakePhoto(this, OTConstants.REQUEST_CODE_PICK_IMAGE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only accepted clicks record the time. For taps at 0, 300 and 500 ms, the tap at 300 is
        // rejected and does not move the window, so the tap at 500 passes (500 > 450).
        if (!isCanClick(false)) return;
        setLastClickTime();

        int id = v.getId();
        if (id == R.id.header_close_btn) {
            onBackPressed();
        } else if (id == R.id.select_photo_btn) {
            onSelectPhotoBtnClick();
        } else if (id == R.id.submit) {
            onSubmitButtonClick();
        }
    }

    private void handleGalleryResult(Intent data) {
        String realPath;
        // Content URIs are resolved to file paths with a different helper below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            realPath = RealPathUtil.getRealPathFromURI_API11to18(
                    this, data.getData());
        } else {
            realPath = RealPathUtil.getPath(this, data.getData());
        }

        // If the URI cannot be resolved to a path, the pick is dropped with no message.
        if (realPath != null) {
            // The prefixed string is passed to AttachedImageView and is the value compared by
            // isAlreadyAttachedImage, so picking the same file twice is caught.
            realPath = "file://" + realPath;
            if (isAlreadyAttachedImage(realPath)) {
                Toast.makeText(MissingActivity.this,
                        getString(R.string.already_added), Toast.LENGTH_SHORT).show();
            } else {
                AttachedImageView attachedImageView = new AttachedImageView(this, realPath, this);
                showImage(attachedImageView, realPath);
            }
        }
    }

    private void showImage(final AttachedImageView attachedImageView,
                           final String imageUrl) {

        // An empty URL returns before any view is added.
        if (TextUtils.isEmpty(imageUrl)) return;

        // No memory cache, disk cache on, EXIF orientation applied, RGB_565 bitmaps, a
        // post-processor sized to 50 dp, corners rounded with radius 10, and exact scaling.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .postProcessor(ImageHelper.getBitmapProcessor(SizeUtility.dipToPixels(this, 50f)))
                .displayer(new RoundedBitmapDisplayer(10))
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        mImageLoader.displayImage(imageUrl, attachedImageView.getImageView(),
                displayImageOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On a failed load the view is never added, so the failure does not count
                        // toward the three-image cap or the submit check.
                        Toast.makeText(MissingActivity.this, getString(R.string.could_not_attach_image),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // The view enters the layout only after a successful load, and submit is
                        // re-evaluated because the image count changed.
                        attachedImagesLayout.addView(attachedImageView);
                        submitBtn.setEnabled(isSubmitBtnEnable());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    @Override
    public void onAttachedImageClick(final AttachedImageView attachedImageView) {
        try {
            // Shrinks, rotates and fades the thumbnail. The view is removed and submit
            // re-evaluated only when the animation ends, so the count drops after the animation
            // rather than on the tap.
            attachedImageView.animate().scaleX(0).scaleY(0).rotation(150).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (null != attachedImagesLayout) {
                                attachedImagesLayout.removeView(attachedImageView);
                                submitBtn.setEnabled(isSubmitBtnEnable());
                            }
                        }
                    });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three conditions must hold, checked in order. A valid email and a description with zero
     * attached images still returns false.
     */
    private boolean isSubmitBtnEnable() {
        String email = emailView.getText().toString();
        if (!TextUtils.isEmpty(email) && FieldValidator.isValidEmail(email)) {
            String description = descriptionView.getText().toString();
            if (!TextUtils.isEmpty(description)) {
                int attachedImageCount = attachedImagesLayout.getChildCount();
                return attachedImageCount != 0;
            }
        }
        return false;
    }

    /**
     * Linear scan with an exact string match on each child's path. The cast assumes the layout
     * holds only AttachedImageView children.
     */
    private boolean isAlreadyAttachedImage(String imagePath) {
        try {
            int attachedImageCount = attachedImagesLayout.getChildCount();

            String picturePath;
            for (int i = 0; i < attachedImageCount; i++) {
                picturePath = ((AttachedImageView) attachedImagesLayout
                        .getChildAt(i)).getPicturePath();
                if (picturePath.equals(imagePath)) {
                    return true;
                }
            }
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onSelectPhotoBtnClick() {
        // Without the permission, a request is made on JELLY_BEAN and newer; on older versions the
        // tap does nothing.
        if (!OTUtils.isGrantedPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                OTUtils.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                        OTConstants.REQUEST_CODE_STORAGE_PERMISSIONS);
            }
        } else if (attachedImagesLayout.getChildCount() >= 3) {
            Toast.makeText(MissingActivity.this, getString(R.string.error_max_images_count),
                    Toast.LENGTH_SHORT).show();
        } else {
            ImageHelper.getInstance().onTakePhoto(this, OTConstants.REQUEST_CODE_PICK_IMAGE);
        }
    }

    private void onSubmitButtonClick() {
        String email = emailView.getText().toString();
        String description = descriptionView.getText().toString();
        // Paths come from the layout's children in display order.
        ArrayList<String> imagesPath = getAttachedImagesPath();

        OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();
        // App and user ids come from the global OTOfferWallSettings singleton, not from the
        // intent.
        String appId = offerWallSettings.getAppId();
        String userId = offerWallSettings.getUserId();

        MissingForm missingForm = new MissingForm(email, description, secToken,
                appId, offerId, userId, imagesPath);
        // The dialog stays up until either callback dismisses it.
        showProgressDialog();

        RestMissingFormImp restMissingFormImp = new RestMissingFormImp();
        restMissingFormImp.send(missingForm, new RestMissingFormImp.Listener() {
            @Override
            public void onSuccessful(String responseDescription) {
                Toast.makeText(MissingActivity.this, responseDescription,
                        Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                // The screen closes only after the server reports success.
                MissingActivity.this.finish();
            }

            @Override
            public void onError(OTException error) {
                dismissProgressDialog();
                // The one-argument overload passes no ErrorView, so non-configuration errors show
                // nothing to the user. Configuration errors close the screen.
                processingOTException(error);
            }
        });
    }

    private ArrayList<String> getAttachedImagesPath() {
        // If a NullPointerException interrupts the loop, the paths gathered so far (possibly none)
        // are still returned.
        ArrayList<String> imagesPath = new ArrayList<>();

        try {
            int attachedImageCount = attachedImagesLayout.getChildCount();


            for (int i = 0; i < attachedImageCount; i++) {
                String picturePath = ((AttachedImageView) attachedImagesLayout
                        .getChildAt(i)).getPicturePath();
                imagesPath.add(picturePath);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return imagesPath;
    }

    private class MyTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Runs on every keystroke in either field. A RuntimeException is printed so typing
                // is never interrupted.
                submitBtn.setEnabled(isSubmitBtnEnable());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
