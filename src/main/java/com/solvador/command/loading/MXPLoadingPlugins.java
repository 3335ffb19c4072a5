package com.solvador.command.loading;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;
import com.solvador.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The page-loading overlay built from the MxpBaseProperties.loading* settings; the native plugin
 * handler hands it out (MXPApplication.getMXPLoadingPlugin) and passes it the page events.
 * While a page of an activity loads, and loadingEnable and loadingVisible are on, a layer covers
 * the activity: the loadingImages in turn, one every loadingAnimationInterval ms, above the
 * loadingText, the whole at loadingOpacity (-1: opaque). It takes the page's touches, and
 * LoadingGuard.isLoading() is true while it shows, so MXPWebView.onKeyDown swallows keys unless
 * loadingEnableKeyHandler. A text set while it shows (LoadingGuard.setTextChanged) appears at the
 * next image.
 */
public class MXPLoadingPlugins extends MXPWebViewPlugin {

    private final String tag = "MXPLoadingPlugins";

    /** Tag of the overlay view in the activity's window. */
    static final String overlayTag = "mxp_loading";

    @Override
    public boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String url, Bitmap favicon) {
        show(activity);
        return true;
    }

    @Override
    public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String url) {
        hide(activity);
        return true;
    }

    @Override
    public boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errorCode, String description, String failingUrl) {
        hide(activity);
        return true;
    }

    /**
     * Shows the overlay over the activity with the settings as they are now. Runs on the UI thread.
     */
    public void show(MXPBaseActivity activity) {
        if (!MxpBaseProperties.loadingEnable || !MxpBaseProperties.loadingVisible) {
            return;
        }
        Overlay overlay = (Overlay) activity.getWindow().getDecorView().findViewWithTag(overlayTag);
        if (overlay == null) {
            overlay = new Overlay(activity);
            activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LogUtil.log(tag, "show : images = " + MxpBaseProperties.loadingImages + ", text = " + MxpBaseProperties.loadingText);
        overlay.start(activity);
        LoadingGuard.loading = true;
    }

    /**
     * Takes the overlay away from the activity. Runs on the UI thread.
     */
    public void hide(MXPBaseActivity activity) {
        Overlay overlay = (Overlay) activity.getWindow().getDecorView().findViewWithTag(overlayTag);
        if (overlay != null) {
            overlay.stop();
        }
        LoadingGuard.loading = false;
    }

    /**
     * The layer: the images centred above the text; it steps to the next image on each tick.
     */
    static final class Overlay extends FrameLayout implements Runnable {

        final ImageView image;
        final TextView text;
        private final List<Integer> frames = new ArrayList<Integer>();
        private int frame;

        Overlay(Context context) {
            super(context);
            setTag(overlayTag);
            // the page below gets no touches while the layer shows
            setClickable(true);

            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            image = new ImageView(context);
            text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            box.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            box.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(box, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        void start(Context context) {
            removeCallbacks(this);
            frames.clear();
            // names resolve as BLoadingHandler checked them; one without a drawable is left out
            for (String name : MxpBaseProperties.loadingImages.split(",")) {
                int id = name.trim().length() == 0 ? 0 : ColorUtil.getResourceId(name.trim(), context);
                if (id != 0 && id != -1) {
                    frames.add(id);
                }
            }
            image.setVisibility(frames.isEmpty() ? View.GONE : View.VISIBLE);
            frame = 0;
            text.setText(MxpBaseProperties.loadingText);
            LoadingGuard.textChanged = false;
            setAlpha(MxpBaseProperties.loadingOpacity == -1 ? 1f : MxpBaseProperties.loadingOpacity);
            setVisibility(View.VISIBLE);
            bringToFront();
            run();
        }

        void stop() {
            removeCallbacks(this);
            setVisibility(View.GONE);
        }

        @Override
        public void run() {
            if (!frames.isEmpty()) {
                image.setImageResource(frames.get(frame));
                frame = (frame + 1) % frames.size();
            }
            if (LoadingGuard.textChanged) {
                text.setText(MxpBaseProperties.loadingText);
                LoadingGuard.textChanged = false;
            }
            // at least 1 ms, so an interval of 0 does not hold the UI thread
            postDelayed(this, Math.max(1, MxpBaseProperties.loadingAnimationInterval));
        }
    }
}
