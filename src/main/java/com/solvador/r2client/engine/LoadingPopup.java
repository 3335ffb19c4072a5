/*
 * Builds a full-screen popup with a spinning image above one centered line of text. The popup, its
 * text view and the host activity are kept in static fields that every caller shares. createPopup
 * must run before show or setMessage, because both read the activity and the views it creates.
 * show and setMessage pass their work to the UI thread, while dismiss acts on the calling thread.
 */
package com.solvador.r2client.engine;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.util.ColorUtil;

public final class LoadingPopup {
    private static PopupWindow popup = null;
    private static TextView messageView;

    private static MXPBaseActivity activity;

    public static void createPopup(MXPBaseActivity baseActivity) {
        activity = baseActivity;

        // The root layout fills the popup and stacks its two children vertically, centered on both
        // axes.
        LinearLayout layout = new LinearLayout(activity.getContext());
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParam);

        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView imageRefresh = new ImageView(activity.getContext());
        Drawable refreshDrawable = activity.getResources().getDrawable(ColorUtil.getDrawableId("refresh.png", activity.getContext()));

        imageRefresh.setImageDrawable(refreshDrawable);

        // Turning from 360 to 0 degrees spins the image counterclockwise around its own center,
        // which is 0.5 of its width and 0.5 of its height.
        RotateAnimation animation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(800);
        // A repeat count of -1 is Animation.INFINITE, so the 800 ms turn repeats without end, and
        // the linear interpolator keeps the speed even through each turn.
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());

        imageRefresh.setDrawingCacheEnabled(true);
        imageRefresh.startAnimation(animation);
        layout.addView(imageRefresh);

        messageView = new TextView(activity.getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setLayoutParams(lParam);
        messageView.setText("Loading...");
        layout.addView(messageView);

        // MATCH_PARENT on both sides makes the popup cover the whole window it is shown over.
        popup = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public static void show() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The inner post puts showAtLocation on the app view's own queue after work
                // already waiting there; showAtLocation needs the anchor view attached to a
                // window.
                activity.getAppView().post(new Runnable() {
                    @Override
                    public void run() {
                        popup.showAtLocation(activity.getAppView(), Gravity.CENTER, 0, 0);
                    }
                });
            }
        });
    }

    public static void dismiss() {
        // Only a popup that exists and is showing gets dismissed, and exceptions are swallowed, so
        // calling this before createPopup or twice does nothing.
        if (popup != null && popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (Exception e) {}
        }
    }

    public static PopupWindow getPopup() {
        return popup;
    }

    public static void setMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text is changed on the UI thread, so messageView must already exist from
                // createPopup.
                messageView.setText(message);
            }
        });
    }
}
