/*
 * Turns a set of allowed screen directions into one requested Android orientation for the
 * activity. Callers record directions one at a time with recordOrientation, which also derives
 * combination flags, and then call applyOrientation. That method picks the widest matching
 * combination, resolves the constant by reflection with a fallback, and clears all flags so the
 * next request starts empty. The static orientation field keeps the last requested value for all
 * instances through the synchronized setter. lockOrientation and useSystemOrientation ignore the
 * recorded flags.
 */
package com.solvador.command.orientation;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 画面の向きを制御するための機能群
 *
 */
public final class OrientationLocker {

	private final String tag = "MOrientation";

	/**
	 * Activityに対するオブジェクト参照
	 */
	private MxpActivity activity = null;

	/**
	 * センサー値のもっとも自由度の高い設定
	 */
	private boolean fullSensor = false;

	/**
	 * 横と上向きの縦を自由にする設定
	 */
	private boolean landscapeSensorWithPortraitUp = false;

	/**
	 * 横方向のみの自由性をもつ設定
	 */
	private boolean landscapeSensor = false;

	/**
	 * 縦方のみの自由性もつ設定
	 */
	private boolean portraitSensor = false;

	/**
	 * landscapeleftを許可
	 */
	private boolean allowLandscapeLeft = false;

	/**
	 * landscaperightを許可
	 */
	private boolean allowLandscapeRight = false;

	/**
	 * portraitupを許可
	 */
	private boolean allowPortraitUp = false;

	/**
	 * portraitdownを許可
	 */
	private boolean allowPortraitDown = false;

	/**
	 * オリエンテーションの状態を保持する
	 */
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

	/**
	 * コンストラクタ
	 *
	 * @param activity 画面のActivity
	 */
	public OrientationLocker(MxpActivity activity) {
		this.activity = activity;
	}

	/**
	 * orientationをセットします。
	 *
	 * @param orientation 画面方向
	 */
	public synchronized static void setOrientation(final int orientation) {
		// Synchronized on the class, so writes from different lockers don't interleave.
		OrientationLocker.orientation = orientation;
	}

	/**
	 * JSから渡された文字列に応じて、回転可能方向を記憶する。
	 *
	 * @param orientation 画面の向き
	 */
	public final void recordOrientation(final String orientation) {
		// "left" and "right" are accepted as aliases. Any other string sets no direction, but the
		// combination flags below are still recomputed.
		if(orientation.equals("landscapeleft") || orientation.equals("left")){
			this.allowLandscapeLeft = true;

		} else if(orientation.equals("landscaperight") || orientation.equals("right")){
			this.allowLandscapeRight = true;

		} else if(orientation.equals("portraitup")){
			this.allowPortraitUp = true;

		} else if(orientation.equals("portraitdown")){
			this.allowPortraitDown = true;
		}
		// The combination flags are derived again from the four direction flags on each call, so
		// call order doesn't matter. Recording landscapeleft, landscaperight and portraitup makes
		// landscapeSensor and landscapeSensorWithPortraitUp true and leaves portraitSensor and
		// fullSensor false.
		landscapeSensor = allowLandscapeLeft & allowLandscapeRight;
		portraitSensor = allowPortraitUp & allowPortraitDown;
		landscapeSensorWithPortraitUp = allowPortraitUp & landscapeSensor;
		fullSensor = portraitSensor & landscapeSensor;
	}

	/**
	 * 無条件に指定されたOrientationでの固定状態にする。
	 *
	 * @param orientation 画面の向き
	 */
	public final void lockOrientation(final int orientation) {
		// Requests the orientation directly and leaves the recorded direction flags as they are.
		activity.setRequestedOrientation(orientation);
		setOrientation(orientation);
	}

	/**
	 * 画面の向き設定メソッド。
	 */
	public final void applyOrientation() {
		// Branches run from widest to narrowest and the first true one wins. Single directions
		// that form no pair fall to the first single flag checked: landscapeleft plus portraitdown
		// requests reverse landscape and ignores portraitdown. With nothing recorded, no
		// orientation is requested.
		if(fullSensor){

			int sensorResource = OrientationLocker.findActivityInfoConstant("SCREEN_ORIENTATION_FULL_SENSOR");
			if(sensorResource != -1){
				activity.setRequestedOrientation(sensorResource);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

		} else if(landscapeSensorWithPortraitUp){
			//ランドスケープとPortraitupのみ許可の場合
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setOrientation(activity.getRequestedOrientation());

		} else if(landscapeSensor){
			//ランドスケープのセンサーのみの場合
			int sensorResource = OrientationLocker.findActivityInfoConstant("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
			if(sensorResource != -1){
				activity.setRequestedOrientation(sensorResource);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		} else if(portraitSensor){
			//縦のセンサーのみ

			int sensorResource = OrientationLocker.findActivityInfoConstant("SCREEN_ORIENTATION_SENSOR_PORTRAIT");
			if(sensorResource != -1){
				activity.setRequestedOrientation(sensorResource);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		} else if(allowLandscapeLeft){

			//landscapeleft指定なら逆向きの横向きにする
			int sensorResource = OrientationLocker.findActivityInfoConstant("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
			//拾えない場合はランドスケープを使う。
			if(sensorResource != -1){
				activity.setRequestedOrientation(sensorResource);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		} else if(allowLandscapeRight){
			//landscaperightのみの場合
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else if(allowPortraitUp){
			//縦の場合だけ
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(allowPortraitDown){

			//portraitdown指定なら逆向きの縦向きにする
			int sensorResource = OrientationLocker.findActivityInfoConstant("SCREEN_ORIENTATION_REVERSE_PORTRAIT");
			if(sensorResource != -1){
				activity.setRequestedOrientation(sensorResource);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Clearing every flag makes each apply independent, so a later request doesn't inherit
		// directions from this one.
		fullSensor = false;
		landscapeSensorWithPortraitUp = false;
		landscapeSensor = false;
		portraitSensor = false;
		allowLandscapeLeft = false;
		allowLandscapeRight = false;
		allowPortraitUp = false;
		allowPortraitDown = false;

		// Stores whatever the activity now requests, which is the previous value when no branch
		// matched.
		setOrientation(activity.getRequestedOrientation());
	}

	/**
	 * 指定された文字列constantNameでActivityInfoからリフレクションを用いて定数値を取り出す。
	 *
	 * @param constantName 定数名
	 * @return 定数値、見つからない場合は-1
	 */
	private static int findActivityInfoConstant(String constantName) {
		// Only static final fields named exactly constantName count, and the first match's value
		// is unboxed as an Integer. Returns -1 when this platform's ActivityInfo lacks the name or
		// reading it fails; callers then use their fallback constant.
		Field[] fields = ActivityInfo.class.getDeclaredFields();
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			if ((Modifier.isStatic(modifiers)) && (Modifier.isFinal(modifiers)) && (field.getName().equals(constantName))) {
				try {
					return ((Integer)field.get(null));
				} catch (IllegalArgumentException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log("MOrientation", e);
				} catch (IllegalAccessException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log("MOrientation", e);
				}
			}
		}
		return -1;
	}

	/**
	 * システムの画面向き設定(innerでの指定設定を無視して、Android標準の設定の通り)
	 */
	public final void useSystemOrientation() {
		// UNSPECIFIED lets the system choose; directions recorded but not yet applied stay
		// recorded.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setOrientation(activity.getRequestedOrientation());
	}

	/**
	 * 画面方向取得
	 *
	 * @return 画面方向 (portrait | square | landscape)
	 */
	public final String getDisplayOrientation(){

		final WindowManager manager = activity.getWindowManager();
		final Display display = manager.getDefaultDisplay();

		final int rotation=display.getOrientation();

		String orientation = "";
		final int configOrientation = activity.getResources().getConfiguration().orientation;

		// Decided from the default display's width and height: 1080x1920 gives "portrait",
		// 1920x1080 gives "landscape", and equal sides give "square".
		if (display.getWidth() == display.getHeight()) {
			orientation = "square";
			LogUtil.log("MOrientation","orientation = "+Configuration.ORIENTATION_SQUARE+"  : ORIENTATION_SQUARE");
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = "portrait";
				LogUtil.log("MOrientation","orientation = "+Configuration.ORIENTATION_PORTRAIT+"  : ORIENTATION_PORTRAIT");
			} else {
				orientation = "landscape";
				LogUtil.log("MOrientation","orientation = "+Configuration.ORIENTATION_LANDSCAPE+"  : ORIENTATION_LANDSCAPE");
			}
		}

		return orientation;
	}
}
