/*
 * Decides whether a title TextView is wider than the screen and, if so, scrolls it with an endless
 * TranslateAnimation. Otherwise restoreTextInScrollView clears any running animation. The width is
 * measured without constraints, so it covers the whole single line of text. WebDialogActivity
 * calls isTextOverflowing first and then either startTextScroll or restoreTextInScrollView.
 */
package com.solvador.command.webdialog;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.solvador.api.MxpActivity;

/**
 * Utility class to handle text scrolling animation
 */
public final class WebDialogTextHelper {

    /**
     * 测量每个textview中显示文本的实际宽度.
     */
    private static int measureTextWidth(TextView textView) {
        // MeasureSpec.UNSPECIFIED used as a whole spec means size 0 with no limit, so the view
        // reports its full natural width, text plus padding, whatever space the header gives it.
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredWidth();
    }

    /**
     * 判断textview中文本是否超过了屏幕宽度
     */
    public static boolean isTextOverflowing(TextView textView, MxpActivity activity) {
        int textViewWidth = measureTextWidth(textView);
        // Compares with the default display's full width, not the space between the header
        // buttons, so text narrower than the screen but wider than the title area is not animated.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        return screenWidth < textViewWidth;
    }

    /**
     * 根据autoScrollDirection参数，启动textView的滚动动画
     */
    public static void startTextScroll(TextView textView, String autoScrollDirection) {
        Animation mAnimation;
        int textViewWidth = measureTextWidth(textView);
        if ("left".equals(autoScrollDirection)) {
            // Moves from the parent's right edge (1.0 of the parent width) to 1.02 of the view's
            // own width past its left position, so the text enters from the right and leaves fully
            // on the left before restarting.
            mAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1f,
                    Animation.RELATIVE_TO_SELF, -1.02f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);
        } else if ("right".equals(autoScrollDirection)) {
            // Moves from one own width left of its normal place to 0.02 own widths right of it, so
            // the text slides in from the left and ends just past its usual spot.
            mAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0.02f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);
        } else {
            // Any other direction, including null, leaves the text still.
            return;
        }
        // Runs at 7 ms per measured pixel, so a 500 px wide text takes 3500 ms per pass at the
        // same speed as any other width.
        mAnimation.setDuration(textViewWidth * 7L);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(mAnimation);
    }

    /**
     * 清除textview的动画，并把textview重新放入滚轮中
     */
    public static void restoreTextInScrollView(TextView textView, HorizontalScrollView scrollView) {
        // Does nothing when no animation is running; otherwise it clears the animation, then
        // empties the scroll view and adds the text back as its only child.
        if (textView != null && textView.getAnimation() != null) {
            textView.clearAnimation();
            if (scrollView != null) {
                scrollView.removeAllViews();
                scrollView.addView(textView);
            }
        }
    }
}
