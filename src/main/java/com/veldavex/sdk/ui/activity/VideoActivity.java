/*
 * Plays an offer's video full screen in landscape and then either sends the user to the offer page
 * or shows an install panel with replay and close buttons. start packs the offer, user id and
 * video type into the intent, onCreate reads them back, and initView wires the VideoView
 * listeners. The playback position and the ended flag survive pause and recreation, so onPrepared
 * and onResume can continue from the same spot. At the first end of playback an impression is
 * reported, and for the rewarded type a reward broadcast is sent. Later replays only show the
 * panel again.
 */
package com.veldavex.sdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.VeldaVexReceiver;
import com.veldavex.sdk.server.rest.RestImpressionsIml;
import com.veldavex.sdk.server.rest.RestLogEventImp;
import com.veldavex.sdk.utils.AAIDTask;
import com.veldavex.sdk.utils.OTConstants;
import com.veldavex.sdk.utils.OTUtils;
import com.veldavex.sdk.utils.SizeUtility;
import com.veldavex.sdk.utils.displayer.FadeInRoundedBitmapDisplayer;

public class VideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by start and onCreate. The offer and the type travel as Serializable
     * values.
     */
    private static final String BUNDLE_OFFER = "offer";
    private static final String BUNDLE_USER_ID = "user_id";
    private static final String VIDEO_TYPE = "video_type";
    static final String STATE_IS_VIDEO_PLAY_END = "isVideoPlayEnd";
    static final String STATE_POSITION = "position";
    private static final String FINISH_VIDEO_LOG_EVENT = "finish_video";
    private VideoView videoView;
    private ProgressBar loaderView;
    private View installLayout;
    private View installHeader;
    private View installFooter;
    private ImageView imageViewClose;
    private Offer offer;

    private String userId;
    /**
     * Playback position in milliseconds. onPause saves it, and onPrepared seeks to it.
     */
    private int position = 0;
    /**
     * Set by the completion listener and cleared by replay. It stops onPrepared and onResume from
     * restarting a finished video.
     */
    private boolean isVideoPlayEnd;
    // set by the replay button: the reward and the impression were given at the first end
    private boolean isReplay;
    /**
     * Screen size in pixels, read in onCreate before showImages builds the banner HTML from it.
     */
    private int screenWidth;
    private int screenHeight;
    WebView webView;
    public enum VideoType {OFFER_WALL,VIDEO_REWARDED};
    /**
     * Stays null if the extra is missing. Every check compares it with VIDEO_REWARDED, so null
     * acts like OFFER_WALL.
     */
    private VideoType vType;

    public static void start(Context context,  Offer offer, String userId, VideoType vt) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_OFFER, offer);
        bundle.putSerializable(VIDEO_TYPE,vt);
        bundle.putString(BUNDLE_USER_ID, userId);
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected int getScreenOrientation(){
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ot_activity_video);
        webView = findViewById(R.id.gif_view);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Saved state is read before initView, so the prepared listener already sees the restored
        // position and ended flag.
        if (savedInstanceState != null){
            isVideoPlayEnd = savedInstanceState.getBoolean(STATE_IS_VIDEO_PLAY_END, false);
            position = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            offer = (Offer) bundle.getSerializable(BUNDLE_OFFER);
            vType = (VideoType) bundle.getSerializable(VIDEO_TYPE);
            userId = bundle.getString(BUNDLE_USER_ID);
        }
        // Without an offer or a video URL the activity closes before initView, so the views stay
        // unset.
        if (offer == null || TextUtils.isEmpty(offer.getVideoUrl())) {
            Toast.makeText(this, "Error: empty video Url", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
    }

    @Override
    public void onPause() {
        // Playback is paused before the position is read, so the saved value matches the frame
        // where playback stopped.
        videoView.pause();
        position = videoView.getCurrentPosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero position means a fresh start. Otherwise the loader is shown while resume reopens
        // the video and onPrepared seeks back. A finished video is stopped so it does not play
        // again on return.
        if (!isVideoPlayEnd) {
            if (position == 0) {
                videoView.start();
            } else {
                loaderView.setVisibility(View.VISIBLE);
                videoView.resume();
            }
        } else {
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        position = 0;
        // Unlike onPause, this checks for null because onCreate can finish before initView runs.
        if (videoView != null)
            videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }
    /*
        Save instance
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(STATE_IS_VIDEO_PLAY_END, isVideoPlayEnd);
        savedInstanceState.putInt(STATE_POSITION, position);
    }

    /**
     * Restores the same two values that onCreate already read, before onResume uses them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isVideoPlayEnd = savedInstanceState.getBoolean(STATE_IS_VIDEO_PLAY_END, false);
        position = savedInstanceState.getInt(STATE_POSITION, 0);
    }

    private void initView() {
        videoView = findViewById(R.id.video_view);
        loaderView = findViewById(R.id.progressbar);
        installLayout = findViewById(R.id.installLayout);
        installHeader = findViewById(R.id.installHeader);
        installFooter = findViewById(R.id.installBottom);
        imageViewClose = findViewById(R.id.closeBtn);

        // The whole install panel is clickable and leads to the offer page. The close and restart
        // buttons sit on top of it.
        installLayout.setOnClickListener(this);
        findViewById(R.id.closeBtn).setOnClickListener(this);
        findViewById(R.id.restartBtn).setOnClickListener(this);

        changeProgressBarColor(VideoActivity.this, loaderView);

        loaderView.setVisibility(View.VISIBLE);
        showName();
        showImages();
        videoView.setKeepScreenOn(true);

        videoView.setVideoURI(Uri.parse(offer.getVideoUrl()));
        videoView.setMediaController(null);
        videoView.requestFocus();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isVideoPlayEnd = true;
                // On a replay the impression and the reward were already sent, so only the panel
                // is shown again.
                if (isReplay) {
                    installLayout.setVisibility(View.VISIBLE);
                    return;
                }
                onVideoPlayEnd();
                // The reward broadcast goes out right after onVideoPlayEnd, even if that call has
                // started a redirect that will finish the activity.
                if (vType ==  VideoType.VIDEO_REWARDED) {
                    sendIntent(VeldaVexReceiver.VIDEO_REWARDED, offer.getAmount());
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                // A restored, finished video is prepared again after recreation. Returning here
                // keeps it from playing.
                if (isVideoPlayEnd) {
                    return;
                }
                videoView.requestFocus();
                // Resumes where playback left off, for example at 42000 ms after a rotation, or at
                // 0 for a new video.
                videoView.seekTo(position);
                videoView.start();

                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        if (isVideoPlayEnd) {
                            return;
                        }
                        // A reported video size means frames are coming, so the loader is hidden.
                        loaderView.setVisibility(View.GONE);
                        mediaPlayer.start();
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                loaderView.setVisibility(View.VISIBLE);
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                loaderView.setVisibility(View.GONE);
                                break;
                        }
                        // Returning false leaves buffering events unconsumed, so other handling
                        // still runs.
                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Context context = getApplicationContext();
                Toast.makeText(context, "Can't play video!", Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not called.
                return true;
            }
        });
    }

    private void onVideoPlayEnd() {
        // The monetization type of the impression depends on how the video was opened.
        MonetizationToolEnum sdkType = MonetizationToolEnum.OFFER_WALL;
        if (vType ==  VideoType.VIDEO_REWARDED){
            sdkType = MonetizationToolEnum.REWARDED_VIDEO;
        }
        Log.w("1111", " offer id = " + offer.getServerId());
        RestImpressionsIml restImpressions = new RestImpressionsIml();
        restImpressions.sendImpressions(String.valueOf(offer.getServerId()), sdkType);

        // The CPV redirect applies to both video types, but the RV redirect applies only to
        // rewarded videos. If neither is set, the install panel and the close button are shown.
        if (offer.isCpvAutoRedirect()) {
            openInWebBrowser();
        } else if (sdkType == MonetizationToolEnum.REWARDED_VIDEO && offer.isRvAutoRedirect()){
            openInWebBrowser();
        } else {
            installLayout.setVisibility(View.VISIBLE);
            imageViewClose.setVisibility(View.VISIBLE);
            // A full banner fills the panel, so the header and footer are hidden.
            if (offer.isFullBanner()) {
                installHeader.setVisibility(View.GONE);
                installFooter.setVisibility(View.GONE);
            }
        }
    }

    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.restartBtn) {
            // Clearing the ended flag lets onPrepared and onResume play again, and isReplay stops
            // the next completion from reporting or rewarding twice.
            isVideoPlayEnd = false;
            isReplay = true;
            installLayout.setVisibility(View.GONE);
            videoView.seekTo(0);
            videoView.start();
        }  else if (viewId == R.id.closeBtn) {
            finish();
        } else if (viewId == R.id.installLayout) {
            openInWebBrowser();
        }
    }

    private void openInWebBrowser() {
        // The loader is shown only when no advertising ID is cached yet, because only then may the
        // lookup take noticeable time.
        if (TextUtils.isEmpty(AAIDTask.AAID)) {
            loaderView.setVisibility(View.VISIBLE);
        }
        OTUtils.getAAID(VideoActivity.this, new AAIDTask.OnAAIDCallback() {
            @Override
            public void onAAIDCallback(String aaid) {
                // The activity finishes in every case, whether the browser opened or the ID was
                // missing.
                loaderView.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(aaid)) {
                    sendLogEvent();
                    // The offer URL is normalized with the user id, then gets the advertising ID
                    // and a play-video flag of "0" as query parameters.
                    String url = OTUtils.normalizeOfferUrl(offer.getUrl(), userId);
                    Uri uri = Uri.parse(url);

                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter(OTConstants.PARAMETER_GAID, aaid);
                    builder.appendQueryParameter(OTConstants.PARAMETER_PLAY_VIDEO, "0");
                    OTUtils.openInWebBrowser(VideoActivity.this, builder.build());
                } else {
                    Toast.makeText(VideoActivity.this, "Can't get advertising ID!",
                            Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

    private void sendLogEvent() {
        // Sent without waiting: both listener callbacks ignore the result, so a failed log does
        // not block the redirect.
        RestLogEventImp restLogEventImp = new RestLogEventImp();
        restLogEventImp.send(offer.getServerId(), FINISH_VIDEO_LOG_EVENT, new RestLogEventImp.Listener() {
            @Override
            public void onSuccessful(String responseDescription) {
            }

            @Override
            public void onError(OTException error) {

            }
        });
    }

    private void showImages() {

        // Both the banner and the offer image load only when a banner URL exists. Without one,
        // neither is shown.
        if (!TextUtils.isEmpty(offer.getBannerUrl())) {
            String bannerImageUrl = offer.getBannerUrl();
            // A local variable that finds the same view as the webView field and shadows it.
            final WebView webView = findViewById(R.id.gif_view);
            final ImageView bannerImg = findViewById(R.id.banner);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setBackgroundColor(Color.GRAY);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setVerticalScrollBarEnabled(false);
            webView.setScrollbarFadingEnabled(false);
            // The banner is sized to the full screen width and to the height minus 80 dp. On a
            // 1920x1080 screen at density 2, that is 1920 by 1080 − 160 = 920 pixels.
            String bitmapAnimationHTML = "<!DOCTYPE html><html><body style=\"margin: 0; padding: 0\"><center><img src=" + bannerImageUrl +" width=" + screenWidth + " height=" + (screenHeight - SizeUtility.dipToPixels(this, 80)) + "></center></body></html>";
            // URLs containing ".gif" go to the WebView so the animation plays. ImageView shows
            // only a still frame. Any other image loads through ImageLoader.
            if (bannerImageUrl.contains(".gif")){
                webView.setVisibility(View.VISIBLE);
                bannerImg.setVisibility(View.GONE);
                webView.loadData(bitmapAnimationHTML, "text/html", "utf-8");
                } else {
                webView.setVisibility(View.GONE);
                bannerImg.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(bannerImageUrl, (ImageView) findViewById(R.id.banner), getDisplayImageOptions(false));
            }

            String imageUrl = offer.getImageUrl();
            ImageLoader.getInstance().displayImage(imageUrl, (ImageView) findViewById(R.id.image), getDisplayImageOptions(true));
        }
    }

    private DisplayImageOptions getDisplayImageOptions(boolean isRounded) {
        final int IMG_FADE_IN_DURATION = 200;
        // Images are not cached in memory or on disk, and each load waits 3000 ms. RGB_565 uses 2
        // bytes per pixel instead of the 4 of ARGB_8888.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .delayBeforeLoading(3000)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565);

        // Only the offer image is rounded, with a 200 ms fade-in and the radius from the
        // ot_img_rounded_in_pixels dimension. The banner uses the default displayer.
        if (isRounded) {
            builder.displayer(new FadeInRoundedBitmapDisplayer(IMG_FADE_IN_DURATION, (int) getResources().getDimension(R.dimen.ot_img_rounded_in_pixels)));
        }

        // NONE shows the bitmap at its decoded size without scaling.
        return builder.imageScaleType(ImageScaleType.NONE).build();
    }

    private void showName() {
        TextView nameView = findViewById(R.id.name);
        nameView.setText(offer.getName());
    }

    private void sendIntent(String typeName, double amount) {
        // setAction replaces the action given to the constructor. setPackage limits delivery to
        // receivers in this app.
        Intent intent = new Intent("OTIntent");
        intent.putExtra(VeldaVexReceiver.CALLBACK_TYPE, typeName);
        intent.putExtra(VeldaVexReceiver.VIDEO_REWARDED_AMOUNT, amount);
        intent.setAction(VeldaVexReceiver.ACTION);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
