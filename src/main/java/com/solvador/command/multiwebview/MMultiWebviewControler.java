/*
 * Finishes a multi-webview transition once its animation ends. A caller sets the animation type,
 * the webview to make current, the container view and the webview id. It then registers this
 * object as the Animation listener or calls a handle method directly. Each handler posts its work
 * to the root layout, switches the current app view, updates the manager's stack or removes views,
 * and refreshes focus and background. It then clears all four fields, so one configured instance
 * serves one transition.
 */
package com.solvador.command.multiwebview;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.config.MultiWebviewConfig;
import com.solvador.r2client.engine.R2DeviceEngineStatus;

import org.json.JSONObject;

public final class MMultiWebviewControler implements Animation.AnimationListener
{
    public enum AnimationType
    {
        createWebview, openWebview, close, show, hide
    }

    private MXPBaseActivity activity;
    private AnimationType animationType;
    /**
     * The webview to make current after the transition. When it is null the handlers skip the view
     * switch, the focus request and the touch-listener reset.
     */
    private MXPWebView webView;
    /**
     * Either the closing or hidden webview itself, or an overlay FrameLayout holding a snapshot;
     * handleClose and handleHide branch on which of the two it is.
     */
    private View container;
    private String webviewId;

    public final void setAnimationType(AnimationType animationType)
    {
        this.animationType = animationType;
    }

    public final void setWebView(MXPWebView webView)
    {
        this.webView = webView;
    }

    public final void setContainer(ViewGroup view)
    {
        this.container = view;
    }

    public final void setWebviewId(String webviewId)
    {
        this.webviewId = webviewId;
    }

    public MMultiWebviewControler(MXPBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        if (this.animationType == AnimationType.createWebview)
        {
            handleCreateWebview();
        }
        else if (this.animationType == AnimationType.close)
        {
            handleClose();
        }
        else if (this.animationType == AnimationType.openWebview)
        {
            handleOpen();
        }
        else if (this.animationType == AnimationType.show)
        {
            handleShow();
        }
        else if (this.animationType == AnimationType.hide)
        {
            handleHide();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    /**
     * A black background is set only when the manager holds no webview ids; otherwise the existing
     * background stays. On API 26 and later the default focus highlight is turned off before
     * requestFocusFromTouch, so taking focus draws no highlight.
     */
    private void refreshRootLayout()
    {
        // 如果没有webview，使用默认背景
        if (MMultiWebviewManager.getInstance().getWebviewIds().isEmpty())
        {
            this.activity.getRootLayout().setBackgroundColor(Color.BLACK);
        }
        this.activity.getRootLayout().invalidate();
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (this.webView != null)
            {
                this.webView.setDefaultFocusHighlightEnabled(false);
            }
        }

        if (this.webView != null)
        {
            this.webView.requestFocusFromTouch();
            if (R2DeviceEngineStatus.getR2ClientManager() != null && R2DeviceEngineStatus.isDebuggable)
            {
                R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(this.webView);
            }
        }
    }

    public final void handleCreateWebview()
    {
        // Posting defers the work to a later pass of the root layout's message queue, after the
        // animation callback has returned; every handler below does the same.
        this.activity.getRootLayout().post(() ->
        {
            refreshRootLayout();
            this.clearState();
        });
    }

    public final void handleClose()
    {
        this.activity.getRootLayout().post(() ->
        {
            if (this.container == null)
            {
                return;
            }

            // A missing item means the id was already removed, so the close stops here without
            // removing views or sending the exit event.
            if (MMultiWebviewManager.getInstance().findWebview(this.webviewId) == null)
            {
                return;
            }

            // The config is read before removeWebview because, once the item leaves the stack,
            // findWebview returns null and the exit event would lose its id and url.
            MultiWebviewConfig config = MMultiWebviewManager.getInstance().findWebview(this.webviewId).getConfig();
            MMultiWebviewManager.getInstance().removeWebview(this.webviewId);

            if (this.webView != null)
            {
                this.activity.setCurrentAppView(this.webView);
            }
            // A FrameLayout container is the snapshot overlay that closeWebview adds to the
            // fallback webview, so only the overlay is removed, since that path already detached
            // the closed webview and queued its destroy. A webview container is the closing view
            // itself, which is detached from the root layout, cleared and destroyed here.
            if (this.container instanceof FrameLayout)
            {
                if (this.webView != null)
                {
                    this.webView.removeView(this.container);
                }
            }
            else if (this.container instanceof MXPWebView)
            {
                this.activity.getRootLayout().removeView(this.container);
                MXPWebView childWebView = (MXPWebView) this.container;
                childWebView.clearAnimation();
                childWebView.clearFocus();
                childWebView.clearFormData();
                childWebView.clearDisappearingChildren();
                childWebView.clearHistory();
                childWebView.destroy();
            }
            if (this.webView != null)
            {
                // Replaces the listener installed for the animation with one that consumes
                // nothing, so move events reach the webview again.
                this.webView.setOnTouchListener((v, event) -> false);
            }

            // The exit event goes to whatever getAppView returns after the setCurrentAppView call
            // above, not to the removed view.
            JSONObject json = MMultiWebviewManager.buildEventJson(MMultiWebviewManager.EventType.exit, config);
            MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.exit, this.activity.getAppView(), json);

            refreshRootLayout();
            this.clearState();
        });
    }

    public final void handleOpen()
    {
        this.activity.getRootLayout().post(() ->
        {
            if (this.webView != null)
            {
                this.activity.setCurrentAppView(this.webView);
            }
            MMultiWebviewManager.getInstance().moveWebviewToTop(this.webviewId);
            refreshRootLayout();
            this.clearState();
        });
    }

    public final void handleShow()
    {
        this.activity.getRootLayout().post(() ->
        {
            if (this.webView != null)
            {
                this.activity.setCurrentAppView(this.webView);
            }
            refreshRootLayout();
            this.clearState();
        });
    }

    public final void handleHide()
    {
        this.activity.getRootLayout().post(() ->
        {
            if (this.webView != null)
            {
                // 切换当前活动view
                this.activity.setCurrentAppView(this.webView);
                // 处理动画窗口
                if (container != null)
                {
                    // A hidden webview is only made GONE and stays in the layout and the stack; an
                    // overlay FrameLayout is removed from the webview that holds it.
                    if (container instanceof MXPWebView)
                    {
                        container.setVisibility(View.GONE);
                    }
                    else if (container instanceof FrameLayout)
                    {
                        this.webView.removeView(this.container);
                    }
                }
                this.webView.setOnTouchListener((v, event) -> false);
            }

            refreshRootLayout();
            this.clearState();
        });
    }

    /**
     * Nulling the type makes a repeated end callback match no branch in onAnimationEnd.
     */
    private void clearState()
    {
        this.webView = null;
        this.container = null;
        this.webviewId = null;
        this.animationType = null;
    }

}
