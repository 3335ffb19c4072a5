/*
 * Closes a stacked webview. It picks the view that should become current, builds an optional slide
 * animation, and hands the final cleanup to a one-shot MMultiWebviewControler. When the closing
 * view is active and an animation exists, a bitmap of the screen is laid over the fallback webview
 * and animated while the real view is already detached. Otherwise the controller closes at once.
 */
package com.solvador.command.multiwebview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.config.MultiWebviewItem;

public final class WebviewTransitions
{
    /**
     * Compares view ids, not references, with the activity's current app view.
     */
    public static boolean isActiveView(MXPBaseActivity activity, MXPWebView webview)
    {
        return activity.getAppView().getId() == webview.getId();
    }

    public static Animation createAnimation(MXPBaseActivity activity, String direction, int duration, boolean closePage)
    {
        // A null or unrecognized direction also ends in null because no branch matches, and
        // closeWebview treats null as closing without animation.
        if ("".equals(direction))
        {
            return null;
        }
        Animation animation = null;
        if ("left".equals(direction))
        {
            if (closePage)
            {
                // Animation resources are looked up by name under the drawable type in the app's
                // own package.
                animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("slide_left_out", "drawable", activity.getPackageName()));
            }
            else
            {
                animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("slide_left_in", "drawable", activity.getPackageName()));
            }
        }
        else if ("right".equals(direction))
        {
            if (closePage)
            {
                animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("slide_right_out", "drawable", activity.getPackageName()));
            }
            else
            {
                animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("slide_right_in", "drawable", activity.getPackageName()));
            }
        }
        if (animation != null)
        {
            animation.setDuration(duration);
        }
        return animation;
    }

    public static Drawable captureRootLayout(MXPBaseActivity activity)
    {
        // The bitmap takes the root layout's current size, so the layout must already be laid out
        // with a nonzero width and height, as Bitmap.createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(activity.getRootLayout().getWidth(), activity.getRootLayout().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activity.getRootLayout().draw(canvas);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    public static void closeWebview(final MXPBaseActivity activity, final MultiWebviewItem item, final String webviewId, String animType, int animDuration)
    {
        final MXPWebView webView = item.getWebView();
        final Animation animation = WebviewTransitions.createAnimation(activity, animType, animDuration, true);
        // The fallback is chosen before any view is removed and excludes the closing view, so it
        // comes from the entries beneath it or the bottom entry.
        final MultiWebviewItem fallbackItem = MMultiWebviewManager.getInstance().findFallbackWebview(webView);
        final MXPWebView fallbackWebview = fallbackItem.getWebView();
        MMultiWebviewControler controler = new MMultiWebviewControler(activity);
        controler.setAnimationType(MMultiWebviewControler.AnimationType.close);
        controler.setContainer(webView);
        controler.setWebviewId(webviewId);

        webView.post(() ->
        {
            MXPApplication.getNativePluginHandler(activity).onWebViewClose(activity, webView, webView.getUrl());
        });

        // Without animation, the controller gets the fallback only when the closing view is
        // active; closing a background view leaves the current view unchanged.
        if (animation == null)
        {
            if (WebviewTransitions.isActiveView(activity, webView))
            {
                controler.setWebView(fallbackWebview);
            }
            controler.handleClose();
        }
        else
        {
            if (WebviewTransitions.isActiveView(activity, webView))
            {
                controler.setWebView(fallbackWebview);
                Drawable closeAnimView = WebviewTransitions.captureRootLayout(activity);
                activity.getRootLayout().removeView(webView);
                // Destroyed after the close notification posted above, which reads its url.
                fallbackWebview.post(webView::destroy);
                activity.getRootLayout().invalidate();
                fallbackItem.setSnapshot(closeAnimView);
                FrameLayout animContainer = new FrameLayout(activity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Offsetting by the fallback's scroll position keeps the overlay over the visible
                // part of the scrolled content.
                animContainer.setTranslationY(fallbackWebview.getScrollY());
                animContainer.setLayoutParams(layoutParams);
                animContainer.setBackground(closeAnimView);
                fallbackWebview.addView(animContainer, 0);
                // With the overlay as container, handleClose removes only the overlay and does not
                // destroy the webview a second time.
                controler.setContainer(animContainer);
                animation.setAnimationListener(controler);
                // During the animation, move events are consumed and all other touches pass
                // through until handleClose resets the listener.
                fallbackWebview.setOnTouchListener((v, event) ->
                {
                    // 动画期间禁止响应事件回传控制
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                });
                fallbackWebview.postDelayed(() ->
                {
                    animContainer.startAnimation(animation);
                }, 50);
            }
            else
            {
                // An inactive view closes at once with no overlay, and the controller's webview
                // stays null.
                controler.handleClose();
            }
        }
    }
}
