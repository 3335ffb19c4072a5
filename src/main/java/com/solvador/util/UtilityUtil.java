package com.solvador.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.solvador.command.MxpBaseProperties;

/**
 * 각종 유틸리티 기능성 함수 갖고 있는 클래스
 */
public class UtilityUtil {

    /**
     * 앱 화면 자동 꺼짐 방지 처리
     * @param activity
     */
    public static void setKeepScreenOn(Activity activity) {
        if (MxpBaseProperties.enableKeepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 삭제
        }
    }

    /**
     * 안드로이드 기기 UI 예외처리 for Andoird 15+ Only
     * @param activity
     */
    public static void applyEdgeToEdgeInsets(Activity activity) {
        // Only Android 15 and later need this; earlier versions leave the window layout alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // When edge-to-edge is disabled, the content is padded back out of the system bars.
            if(MxpBaseProperties.enableEdgeToEdge == false) {
                // dark mode 여부 판별
                boolean darkMode = isDarkMode(activity);

                // invert(반전) status bar text color
                setStatusBarTextColor(activity, !darkMode);

                // apply listener
                final View rootView = activity.findViewById(android.R.id.content).getRootView();
                // The listener replaces any earlier one on the root view and runs again on every
                // inset change.
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsetsCompat) -> {
                    // status bar 가림(블러) 영역에 대한 bg color 처리
                    if(darkMode) {
                        rootView.setBackgroundColor(Color.BLACK);
                    } else {
                        rootView.setBackgroundColor(Color.WHITE);
                    }

                    Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    // Consuming the insets stops child views from padding for the bars a second
                    // time.
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        }
    }

    /**
     * set status bar text color
     *
     * @param activity
     * @param dark
     */
    public static void setStatusBarTextColor(Activity activity, boolean dark) {
        // get window setting reference
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());

        // Passing true makes status bar icons dark, for use on a light background.
        windowInsetsController.setAppearanceLightStatusBars(dark);

        // Navigation bar icons follow the same setting as the status bar.
        windowInsetsController.setAppearanceLightNavigationBars(dark);

    }

    /**
     * 현재 안드로이드 기기의 다크 모드 설정 여부 파악. 테마가 아닌 기기에서 자동 판별 목적으로 사용한다.
     *
     * @param context
     * @return default light mode
     */
    public static boolean isDarkMode(Context context) {
        int darkModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (darkModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO: {
                return false;
            }
        }

        // UI_MODE_NIGHT_UNDEFINED and any other value fall back to light mode.
        return false;
    }

    /**
     * themeColor와 기기의 dark mode 설정여부에 따라 동적으로 원하는 color resource id를 얻어오도록 조정
     *
     * @param context
     * @param attrId
     * @return returns color value with integer type
     */
    public static int getThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(attrId, typedValue, true);

        // data holds the colour only when the attribute resolves to a colour value; an unresolved
        // attribute leaves it at its default.
        return typedValue.data;
    }

}
