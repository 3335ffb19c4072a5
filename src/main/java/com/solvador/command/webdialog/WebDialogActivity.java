/*
 * Shows a web page in a secondary activity with an optional native header and footer, built in
 * code before the base activity's onCreate runs. onCreate reads a serialized WebDialogProperties
 * from the launching intent. It builds a header of two buttons around a horizontally scrolling
 * title, applies any custom properties over those defaults, and builds a footer holding only the
 * buttons whose text is non-empty. Buttons are told apart by fixed ids (101 and 102 for the
 * header, 103 to 105 for the footer), which onClick, the custom click listener and the touch
 * listeners all switch on. A non-null argument is turned into a JavaScript literal and handed to
 * the delegator as a script that fires a webdialog message event.
 */
package com.solvador.command.webdialog;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.layout.WindowFlagHelper;
import com.solvador.command.orientation.OrientationLocker;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebDialogActivity extends MXPBaseActivity implements View.OnClickListener {

	/**
	 * 日志标签.
	 */
	private final String logTag = "WebDialogActivity";
	
	/**
	 * 返回给调用方的结果.
	 */
	private Intent resultIntent;
	/**
	 * Extras merged into the result intent in onCreate; the bundle is created empty there.
	 */
	private Bundle resultExtras;	
	
	/**
	 * Set from properties.reqHeaderValues when that string parses as JSON; stays null when the
	 * value is absent or malformed, because the parse error is only reported and logged.
	 */
	private JSONObject requestHeaders;
	/**
	 * These start as "" but are overwritten with whatever the properties object holds, including
	 * null, and the header test in onCreate treats any non-null text, even "", as a reason to
	 * build the header.
	 */
	private String headerTitleText = "";
	private String headerBackButtonText = "";
	private String headerCloseButtonText = "";
	private String footerBackButtonText = "";
	private String footerForwardButtonText = "";
	private String footerSystemBrowserButtonText = "";
	private String headerTextAlign = "";
	/**
	 * Null means no message event is queued for the page; any other text is passed through
	 * toJavaScriptValue before being sent.
	 */
	private String argument = null;
	/**
	 * Replaced only by a non-empty property value; WebDialogTextHelper animates for "left" or
	 * "right" and leaves the title still for anything else.
	 */
	private String autoScrollDirection = "left";
	/**
	 * When true, createButton builds each button inside a ContextThemeWrapper using
	 * android.R.style.Theme instead of this activity's theme.
	 */
	private boolean useOldTheme = false;
	/**
	 * Null when the properties carry no custom part; when present, onCreate and
	 * applyButtonProperties write the alignment they actually applied back into its textAlign
	 * fields.
	 */
	private WebDialogCustomProperties customProperties = null;
	
	/**
	 * footer下button的id.
	 */
	private final int footerBackButtonId = 103;
	/**
	 * Ids 103 to 105 continue after the header's 101 and 102 so a single switch in onClick can
	 * tell all five buttons apart; the forward and browser buttons also use the previous footer id
	 * as their RIGHT_OF anchor.
	 */
	private final int footerForwardButtonId = 104;
	private final int footerSystemBrowserButtonId = 105;

	/**
	 * 透明度相关变量
	 */
	private float pressedAlpha = 0.5f; // 被点击时的透明度
	private float normalAlpha = 1f;    // 松开时的透明度
	private int dimAlpha = 127;        // 变暗的透明度
	private int opaqueAlpha = 255;     // 不透明的透明度

	/**
	 * Button相关变量
	 */
	private Button headerRightButton = null;
	/**
	 * Created in every header, even when its text is empty, in which case it is INVISIBLE but
	 * still anchors the title container's RIGHT_OF rule.
	 */
	private Button headerLeftButton = null;
	/**
	 * Created in onCreate and used there to lock the orientation before any view is built.
	 */
	private OrientationLocker orientationHelper = null;
	private View.OnClickListener customClickListener = null; // 注册会被调用的自定义监听器
	private View.OnTouchListener touchListener = null;

	/**
	 * Static so the touch listeners can restore a button's normal background after showing a
	 * highlighted image; -1 means no image was recorded, and the value is shared by all instances
	 * of this activity.
	 */
	private static int leftButtonImageId = -1;
	private static int rightButtonImageId = -1;

	/**
	 * 保存header左侧按钮当前使用的图片id.
	 */
	private static synchronized void setLeftButtonImageId(int leftButtonImageIdParameter){
		leftButtonImageId = leftButtonImageIdParameter;
	}

	/**
	 * 保存header右侧按钮当前使用的图片id.
	 */
	private static synchronized void setRightButtonImageId(int rightButtonImageIdParameter){
		rightButtonImageId = rightButtonImageIdParameter; 
	}

	/**
	 * 根据图片文件名（去掉扩展名）获取drawable资源id.
	 */
	private static int resolveDrawableId(String imageName, WebDialogActivity activity) {
		// Only the last extension is removed, so "icon.png" looks up "icon" and "a.b.png" looks up
		// "a.b".
		int dotIndex = imageName.lastIndexOf('.');
		if (dotIndex != -1) {
			imageName = imageName.substring(0, dotIndex);
		}
		Resources resources = activity.getResources();
		String packageName = activity.getPackageName();

		// getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
		// then removes the background.
		return resources.getIdentifier(imageName, "drawable", packageName);
	}

	/**
	 * 将argument文本转换为JSON字面量，用于拼接到JavaScript调用中.
	 */
	private static String toJavaScriptValue(String text) {
		try {
			JSONTokener tokener = new JSONTokener(text);
			// The tokener reads the first JSON value leniently, so "42" gives an Integer and
			// "hello" gives the String hello even without quotes.
			Object value = tokener.nextValue();
			// Text with more after its first value, such as hello world, is quoted whole.
			if (tokener.nextClean() != 0) {
				return JSONObject.quote(text);
			}
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			// Numbers, booleans, JSONObject.NULL, objects and arrays print as JSON text, so "42"
			// stays 42, "null" stays null and {"a":1} stays an object literal.
			return String.valueOf(value);
		} catch (JSONException e) {
			// Malformed text such as {"a": cannot be tokenized and is sent as one quoted string
			// instead.
			return JSONObject.quote(text);
		}
	}

	/**
	 * 按钮有自定义点击事件时，触发、执行自定义点击事件.
	 */
	private void sendButtonClickEvent(String buttonId) {
		String javaScriptCall;
		try {
			// For the left button this builds
			// {"eventSourceType":"HeaderLButton","eventType":"Clicked"}, sent with false as the
			// last argument, while the argument event in onCreate passes true.
			JSONObject eventJson = new JSONObject();
			eventJson.put("eventSourceType", buttonId);
			eventJson.put("eventType", "Clicked");
			javaScriptCall = "Mxp.fireMessageEvent('webdialog', " + eventJson + ", false);";
			this.sendJavascript(javaScriptCall);
		} catch (JSONException e) {
			// On a JSON error no event reaches the page; the error is only reported and logged.
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.log(logTag, "onCreate call");

		// Kept in a local so the argument script can be queued on the delegator later in this
		// method, before super.onCreate.
		MxpBaseDelegator mxpBaseDelegator = getMxpBaseDelegator();

		/**
		 * 给footer和header上的button注册自定义监听器.
		 */
		this.customClickListener = v -> {
			// 101 and 102 are the values returned by getLeftButtonId and getRightButtonId.
			switch (v.getId()) {
				case 101: // header左侧按钮
					// 触发leftbutton的自定义监听器
					sendButtonClickEvent("HeaderLButton");
					break;
				case 102: // header右侧按钮
					// 触发rightbutton的自定义监听器
					sendButtonClickEvent("HeaderRButton");
					break;
				case footerBackButtonId:
					// 如果有回退的历史记录，则返回到前一个页面
					if (appView.canGoBack()) {
						appView.getEngine().goBack();
					}
					break;
				// Forward navigation goes through the engine cast to MXPSystemWebViewEngine,
				// whereas onClick uses the WebView directly.
				case footerForwardButtonId:
					// 如果有前进的历史记录，则前进到下一个页面
					if (((MXPSystemWebViewEngine) appView.getEngine()).canGoForward()) {
						((MXPSystemWebViewEngine) appView.getEngine()).goForward();
					}
					break;
				default:
					break;
			}
		};
		
		// Locks to the static OrientationLocker.orientation value before any header or footer view
		// is created.
		orientationHelper = new OrientationLocker(WebDialogActivity.this);
		orientationHelper.lockOrientation(OrientationLocker.orientation);
		
		RelativeLayout relativeLayout = null;
		
		// Created before the intent is read so setResult below has them even when the intent
		// carries no extras.
		resultExtras = new Bundle();
		resultIntent = new Intent();
			
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			WebDialogProperties properties = (WebDialogProperties) bundle.getSerializable(WebDialogPropertyKeys.propertiesKey);
			if(properties != null) {
				// Fields are copied as given, so a text left null in the properties replaces the
				// "" default with null.
				headerTitleText = properties.headerTitleText;
				headerBackButtonText = properties.headerBackButtonText;
				headerCloseButtonText = properties.headerCloseButtonText;
				footerBackButtonText = properties.footerBackButtonText;
				footerForwardButtonText = properties.footerForwardButtonText;
				footerSystemBrowserButtonText = properties.footerSystemBrowserButtonText;
				headerTextAlign = properties.headerTextAlign;
				argument = properties.argument;
				useOldTheme = properties.useOldTheme;
				try {
					if (properties.reqHeaderValues != null) {
						requestHeaders = new JSONObject(properties.reqHeaderValues);
					}
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(logTag, e);
				}
				// A null or empty direction keeps the "left" default.
				if (properties.autoScrollDirection != null && !properties.autoScrollDirection.isEmpty()) {
					autoScrollDirection = properties.autoScrollDirection;
				}
				customProperties = properties.custom;
			}
		}

		// The close callback comes from a plain string extra, not from the properties object, and
		// is copied into the result whether or not it is present.
		resultIntent.putExtra(WebDialogPropertyKeys.closeCBKey, intent.getStringExtra(WebDialogPropertyKeys.closeCBKey));
		resultIntent.putExtras(resultExtras);
		// Set during creation, before any button is pressed, so this result is in place however
		// the activity later finishes unless something replaces it.
		setResult(RESULT_OK, resultIntent);
		
		this.setMainActivity(false);		

		// Without a properties extra the "" defaults are non-null, so a header with invisible
		// buttons and an empty title is still built; relativeLayout stays null only when all three
		// texts are null and no custom header part is given.
		if (headerTitleText != null || headerBackButtonText != null || headerCloseButtonText != null
				|| (customProperties != null && (customProperties.headerLeftButton != null
				|| customProperties.headerRightButton != null || customProperties.headerTitle != null))) {
			relativeLayout = new RelativeLayout(this);
			// getIdentifier gives 0 if the drawable is missing, which leaves the header without a
			// background.
			relativeLayout.setBackgroundResource(getResources().getIdentifier("m_pageheader_bg", "drawable", getPackageName()));
			relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			// createButton ignores the -1 because ALIGN_PARENT_LEFT takes no anchor id.
			headerLeftButton = createButton(WebDialogActivity.getLeftButtonId(), headerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);
			if (headerBackButtonText != null && !headerBackButtonText.isEmpty()) {
				// The default back image, its click listener and its recorded id are set only when
				// there is text; custom properties may replace them later.
				int btLeftId = getResources().getIdentifier("m_back_btn", "drawable", getPackageName());
				headerLeftButton.setBackgroundResource(btLeftId);
				headerLeftButton.setOnClickListener(this);
				// Recording the id lets a highlighted-image touch listener restore this background
				// on ACTION_UP.
				setLeftButtonImageId(btLeftId);	
				headerLeftButton.setOnTouchListener((v, motionEvent) -> {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: 
							// 点击按钮时，设置按钮的‘透明度’为0.5，设置按钮为‘半透明’状态
							headerLeftButton.setAlpha(pressedAlpha);
							// 使用上述设置的‘透明度’，而不是默认的‘不透明’
							headerLeftButton.invalidate();
							break;
						case MotionEvent.ACTION_UP: 
							// 松开按钮时，设置按钮的‘透明度’为1.0，设置按钮为‘不透明’状态
							headerLeftButton.setAlpha(normalAlpha);
							// 使用上述设置的‘完全不透明’，而不是默认的‘半透明’
							headerLeftButton.invalidate();
						default:
							break;
					}
					// Returning false leaves the touch to the button's normal handling, so onClick
					// still fires after the alpha change.
					return false;
				});
			}

			// The right button is also created in every header so the title container can be
			// placed LEFT_OF it.
			headerRightButton = createButton(WebDialogActivity.getRightButtonId(), headerCloseButtonText, RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			if (headerCloseButtonText != null && !headerCloseButtonText.isEmpty()) {
				int btRightId = getResources().getIdentifier("m_pageheader_btn", "drawable", getPackageName());
				headerRightButton.setBackgroundResource(btRightId);
				headerRightButton.setOnClickListener(this);
				setRightButtonImageId(btRightId);
				headerRightButton.setOnTouchListener((v, motionEvent) -> {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: 
							// 点击按钮时，设置按钮的‘透明度’为0.5，设置按钮为‘半透明’状态
							headerRightButton.setAlpha(pressedAlpha);
							// 使用上述设置的‘透明度’，而不是默认的‘不透明’
							headerRightButton.invalidate();
							break;
						case MotionEvent.ACTION_UP: 
							// 松开按钮时，设置按钮的‘透明度’为1.0，设置按钮为‘不透明’状态
							headerRightButton.setAlpha(normalAlpha);
							// 使用上述设置的‘完全不透明’，而不是默认的‘半透明’
							headerRightButton.invalidate();
						default:
							break;
					}
					return false;
				});
			}
			
			TextView mTxtView = new TextView(this);
			mTxtView.setId(WebDialogActivity.getTitleViewId());
			mTxtView.setTextColor(Color.WHITE);
			mTxtView.setText(headerTitleText);
			mTxtView.setTextSize(20);
			mTxtView.setSingleLine(true);

			// A single line with MARQUEE ellipsize lets the platform scroll text that does not
			// fit.
			mTxtView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mTxtView.setMarqueeRepeatLimit(-1);
			// setMarqueeRepeatLimit(-1) repeats without end, and setSelected(true) is what lets
			// the marquee run, since a TextView marquee only animates while the view is selected.
			mTxtView.setSelected(true);

			// Any value other than "left" or "right", including "", centers the title.
			if (this.headerTextAlign != null) {
				switch (this.headerTextAlign) {
					case "left":
						mTxtView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						break;
					case "right":
						mTxtView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						break;
					default:
						mTxtView.setGravity(Gravity.CENTER);
						break;
				}
			} else {
				mTxtView.setGravity(Gravity.CENTER);
			}
			mTxtView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			
			// 包裹titleview的父view
			FrameLayout mContaining = new FrameLayout(this);
			RelativeLayout.LayoutParams titleContainingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleContainingParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// setMargins takes raw pixels, so the gap beside each button is 10 px and does not
			// scale with screen density.
			titleContainingParams.setMargins(10, 0, 10, 0);
			
			// 位于左右两个button之间，以此确定titleview的宽度.
			titleContainingParams.addRule(RelativeLayout.LEFT_OF, headerRightButton.getId());
			titleContainingParams.addRule(RelativeLayout.RIGHT_OF, headerLeftButton.getId());
			mContaining.setLayoutParams(titleContainingParams);
			
			// 使textview能够水平滚动.
			HorizontalScrollView mScrollView = new HorizontalScrollView(this);
			// Given a fixed id so the custom title code below can find this scroll view again with
			// findViewById.
			mScrollView.setId(WebDialogActivity.getScrollViewId());
			mScrollView.addView(mTxtView);
			
			// 为scrollview设置一些基本属性
			mScrollView.setVerticalScrollBarEnabled(false);
			mScrollView.setHorizontalScrollBarEnabled(false);
			// setFillViewport(true) stretches a shorter TextView to the scroll view's width, which
			// is what lets its gravity place the text left, right or center.
			mScrollView.setFillViewport(true);

			// 禁用 touch 事件，使其不能通过触摸滑动
			mScrollView.setOnTouchListener((view, event) -> true);

			// The text is measured against the full screen width; on a freshly created TextView
			// the else branch does nothing, since no animation is running yet.
			if (WebDialogTextHelper.isTextOverflowing(mTxtView, WebDialogActivity.this)) {
				WebDialogTextHelper.startTextScroll(mTxtView, autoScrollDirection);
			} else {
				WebDialogTextHelper.restoreTextInScrollView(mTxtView, mScrollView);
			}
			
			// Children are placed by their id rules, not by add order.
			mContaining.addView(mScrollView);
			relativeLayout.addView(headerLeftButton);
			relativeLayout.addView(headerRightButton);
			relativeLayout.addView(mContaining);
			
			// Custom properties run after the default views exist; each part is looked up again by
			// its fixed id and overrides what was set above.
			if (customProperties != null) {
				if (customProperties.headerTitle != null) {
					TextView titleTextView = relativeLayout.findViewById(WebDialogActivity.getTitleViewId());
					HorizontalScrollView scrollView = relativeLayout.findViewById(WebDialogActivity.getScrollViewId());

					WebDialogTitleProperties headerTitleProperties = customProperties.headerTitle;

					// A null custom text clears the title instead of keeping headerTitleText.
					titleTextView.setText(Objects.requireNonNullElse(headerTitleProperties.text, ""));

					if (headerTitleProperties.image != null) {
						// An unknown image name resolves to 0, which removes the title's
						// background.
						int drawableId = resolveDrawableId(headerTitleProperties.image, WebDialogActivity.this);
						titleTextView.setBackgroundResource(drawableId);
					}

					if (headerTitleProperties.font != null) {
						// When no system font matches the name, Typeface.create gives the default
						// font, and the font is loaded from assets under the same name; without
						// such an asset the default font stays.
						Typeface typeface = Typeface.create(headerTitleProperties.font, Typeface.NORMAL);
						if (Typeface.DEFAULT.equals(typeface)) {
							try {
								typeface = Typeface.createFromAsset(getAssets(), headerTitleProperties.font);
							} catch (RuntimeException e) {
								LogUtil.log(logTag, e);
							}
						}
						titleTextView.setTypeface(typeface);
					}

					// Custom sizes are in dp, while the default size of 20 set above uses
					// setTextSize's sp unit; 0 or below keeps the current size.
					if (headerTitleProperties.fontSize > 0) {
						titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTitleProperties.fontSize);
					}

					if (headerTitleProperties.textColor != null) {
						titleTextView.setTextColor(ColorUtil.parseColor(headerTitleProperties.textColor));
					}

					if (headerTitleProperties.backgroundColor != null) {
						// The title's first parent is the HorizontalScrollView and the second is
						// the FrameLayout, which sits in the header RelativeLayout. The color is
						// applied to that header.
						ViewParent parentLevel1 = titleTextView.getParent();
						ViewParent parentLevel2 = parentLevel1.getParent().getParent();

						if (parentLevel2 instanceof RelativeLayout) {
							((RelativeLayout) parentLevel2).setBackgroundColor(ColorUtil.parseColor(headerTitleProperties.backgroundColor));
						}
					}

					// Any value other than "true", compared ignoring case, makes the title
					// INVISIBLE, which keeps its space in the layout.
					if (headerTitleProperties.visible != null) {
						if (headerTitleProperties.visible.equalsIgnoreCase("true")) {
							titleTextView.setVisibility(View.VISIBLE);
						} else {
							titleTextView.setVisibility(View.INVISIBLE);
						}
					}

					// The applied alignment is written back to
					// customProperties.headerTitle.textAlign: the custom value, else
					// headerTextAlign, else "center".
					if (headerTitleProperties.textAlign != null) {
						switch (headerTitleProperties.textAlign) {
							case "left":
								titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
								break;
							case "right":
								titleTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
								break;
							default:
								titleTextView.setGravity(Gravity.CENTER);
								break;
						}
						customProperties.headerTitle.textAlign = headerTitleProperties.textAlign;
					} else if (headerTextAlign != null) {
						switch (headerTextAlign) {
							case "left":
								titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
								break;
							case "right":
								titleTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
								break;
							default:
								titleTextView.setGravity(Gravity.CENTER);
								break;
						}
						customProperties.headerTitle.textAlign = headerTextAlign;
					} else {
						titleTextView.setGravity(Gravity.CENTER);
						customProperties.headerTitle.textAlign = "center";
					}

					// Checked again because the custom text, font or size may change the width;
					// the direction now comes from the custom title, and an animation is cleared
					// when the new text fits.
					if (WebDialogTextHelper.isTextOverflowing(titleTextView, this)) {
						WebDialogTextHelper.startTextScroll(titleTextView, customProperties.headerTitle.autoScrollDirection);
					} else {
						WebDialogTextHelper.restoreTextInScrollView(titleTextView, scrollView);
					}
				}

				if (customProperties.headerLeftButton != null) {
					// Found by its fixed id; this is the same view held in headerLeftButton.
					Button leftButton = relativeLayout.findViewById(WebDialogActivity.getLeftButtonId());
					WebDialogButtonProperties headerLeftButtonProperties = customProperties.headerLeftButton;
					applyButtonProperties(headerLeftButtonProperties, leftButton);
				}

				if (customProperties.headerRightButton != null) {
					Button rightButton = relativeLayout.findViewById(WebDialogActivity.getRightButtonId());
					WebDialogButtonProperties headerRightButtonProperties = customProperties.headerRightButton;
					applyButtonProperties(headerRightButtonProperties, rightButton);
				}

				if (customProperties.headerColor != null) {
					String headerColor = customProperties.headerColor;
					// The leading "#" may be left out, so "FF0000" and "#FF0000" both work, and
					// a color name such as "red" is kept as it is.
					// Color.parseColor throws IllegalArgumentException on a malformed value.
					if (headerColor.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
						headerColor = "#" + headerColor;
					}
					int headerColorInt = Color.parseColor(headerColor);
					relativeLayout.setBackgroundColor(headerColorInt);
				}
			}
		}

		// footer相关的text中有一个不为空时，才显示footer部分
		RelativeLayout footerLayout = null;
		// A text that was not given is null.
		if ((footerBackButtonText != null && !footerBackButtonText.isEmpty()) || (footerForwardButtonText != null && !footerForwardButtonText.isEmpty())
				|| (footerSystemBrowserButtonText != null && !footerSystemBrowserButtonText.isEmpty())) {
			// getIdentifier gives 0 for a missing m_footer_bg, which leaves the footer without a
			// background.
			footerLayout = new RelativeLayout(this);
			footerLayout.setBackgroundResource(getResources().getIdentifier("m_footer_bg", "drawable", getPackageName()));
			footerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			// 只为文本不为空的footer按钮创建button
			if (footerBackButtonText != null && !footerBackButtonText.isEmpty()) {
				// The back button sits at the left edge, with -1 ignored as for the header
				// buttons.
				Button btFootBack = createButton(footerBackButtonId, footerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);
				btFootBack.setBackgroundResource(getResources().getIdentifier("m_back_btn", "drawable", getPackageName()));
				btFootBack.setOnClickListener(this);
				footerLayout.addView(btFootBack);
			}

			if (footerForwardButtonText != null && !footerForwardButtonText.isEmpty()) {
				// Anchored RIGHT_OF the back button's id 103.
				Button btFootForward = createButton(footerForwardButtonId, footerForwardButtonText, RelativeLayout.RIGHT_OF, footerBackButtonId);
				btFootForward.setBackgroundResource(getResources().getIdentifier("m_forward_btn", "drawable", getPackageName()));
				btFootForward.setOnClickListener(this);
				footerLayout.addView(btFootForward);
			}

			if (footerSystemBrowserButtonText != null && !footerSystemBrowserButtonText.isEmpty()) {
				// Anchored RIGHT_OF the forward button's id 104.
				Button btFootSystemBrowser = createButton(footerSystemBrowserButtonId, footerSystemBrowserButtonText, RelativeLayout.RIGHT_OF, footerForwardButtonId);
				btFootSystemBrowser.setBackgroundResource(getResources().getIdentifier("m_pageheader_btn", "drawable", getPackageName()));
				btFootSystemBrowser.setOnClickListener(this);
				footerLayout.addView(btFootSystemBrowser);
			}
		}

		// A null layout means that bar is not shown; both are handed over before super.onCreate
		// runs below.
		super.setHeaderLayout(relativeLayout);
		super.setFooterLayout(footerLayout);

		/**
		 * 如果argument文本不为空，通过webdialog消息事件把argument传给页面.
		 */
		if (argument != null) {
			// Converted once here so the callback only captures the finished literal; for argument
			// hello the page receives Mxp.fireMessageEvent('webdialog', "hello", true);.
			final String argumentValue = toJavaScriptValue(argument);
			// The call is given to the delegator as a callback rather than sent from this method.
			mxpBaseDelegator.addDynamicJavaScript(
				delegator-> {
					String java_script_call = "Mxp.fireMessageEvent('webdialog', " + argumentValue + ", true);";
					delegator.sendJavascript(java_script_call);
				});
		}
		
		// Runs only after the header, footer and argument script are in place.
		super.onCreate(savedInstanceState);

		WindowFlagHelper flagHelper = new WindowFlagHelper(this);
		// Window flags are applied after super.onCreate.
		flagHelper.applyWindowFlags();
	}

	/**
	 * 根据custom属性设置header下button的文本、图片、字体、对齐方式及监听器,
	 * 只有当webdialog页面的custom属性有对应button('headerLeftButton'和'headerRightButton')时才调用.
	 */
	private void applyButtonProperties(WebDialogButtonProperties buttonProperties, Button button) {
		// A null custom text clears the default text rather than keeping it.
		button.setText(Objects.requireNonNullElse(buttonProperties.text, ""));

		if (buttonProperties.image != null) {
			int drawableId = resolveDrawableId(buttonProperties.image, WebDialogActivity.this);
			button.setBackgroundResource(drawableId);
			// The static id is updated only for the header buttons; without a custom image the id
			// recorded in onCreate, or -1, stays.
			if (button.getId() == WebDialogActivity.getLeftButtonId()) {
				setLeftButtonImageId(drawableId);
			} else if (button.getId() == WebDialogActivity.getRightButtonId()) {
				setRightButtonImageId(drawableId);
			}
		}

		if (buttonProperties.font != null) {
			// As for the title: an unknown system font name falls back to an asset font.
			Typeface typeface = Typeface.create(buttonProperties.font, Typeface.NORMAL);
			if (Typeface.DEFAULT.equals(typeface)) {
				try {
					typeface = Typeface.createFromAsset(getAssets(), buttonProperties.font);
				} catch (RuntimeException e) {
					LogUtil.log(logTag, e);
				}
			}

			button.setTypeface(typeface);
		}

		// Custom sizes are in dp, while createButton's default of 16 is in sp; 0 or below keeps
		// the current size.
		if (buttonProperties.fontSize > 0) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonProperties.fontSize);
		}

		if (buttonProperties.textColor != null) {
			button.setTextColor(ColorUtil.parseColor(buttonProperties.textColor));
		}

		if (buttonProperties.textAlign != null) {
			switch (buttonProperties.textAlign) {
				case "left":
					button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					break;
				case "right":
					button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
					break;
				default:
					button.setGravity(Gravity.CENTER);
					break;
			}
			// Any id other than the left button's is written to the right button's properties.
			if (button.getId() == WebDialogActivity.getLeftButtonId()) {
				customProperties.headerLeftButton.textAlign = buttonProperties.textAlign;
			} else {
				customProperties.headerRightButton.textAlign = buttonProperties.textAlign;
			}
		} else if (headerTextAlign != null) {
				switch (headerTextAlign) {
					case "left":
						button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						break;
					case "right":
						button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						break;
					default:
						button.setGravity(Gravity.CENTER);
						break;
				}
				if (button.getId() == WebDialogActivity.getLeftButtonId()) {
					customProperties.headerLeftButton.textAlign = headerTextAlign;
				} else {
					customProperties.headerRightButton.textAlign = headerTextAlign;
				}
		} else {
			button.setGravity(Gravity.CENTER);
			if (button.getId() == WebDialogActivity.getLeftButtonId()) {
				customProperties.headerLeftButton.textAlign = "center";
			} else {
				customProperties.headerRightButton.textAlign = "center";
			}
		}

		// ACTION_DOWN shows the highlighted drawable, and ACTION_UP restores the static id
		// recorded for that button when it is not -1; other actions return without change, and
		// every path returns false so clicks still reach the click listener.
		if (buttonProperties.highlightedImage != null) {
			// Resolved once when the listener is installed, not on each touch.
			int drawableId = resolveDrawableId(buttonProperties.highlightedImage, WebDialogActivity.this);
			button.setOnTouchListener((v, motionEvent) -> {
				if (v.getId() == WebDialogActivity.getLeftButtonId() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundResource(drawableId);
				} else if (v.getId() == WebDialogActivity.getLeftButtonId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (leftButtonImageId != -1) {
						button.setBackgroundResource(leftButtonImageId);
					}
					button.invalidate();
					return false;
				} else if (v.getId() == WebDialogActivity.getRightButtonId() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundResource(drawableId);
				} else if (v.getId() == WebDialogActivity.getRightButtonId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (rightButtonImageId != -1) {
						button.setBackgroundResource(rightButtonImageId);
					}
					button.invalidate();
					return false;
				} else {
					return false;
				}
				button.invalidate();
				return false;
			});
		} else {
			// setOnTouchListener replaces the alpha listener set in onCreate, since a view keeps a
			// single touch listener.
			button.setOnTouchListener((v, motionEvent) -> {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						// 点击按钮时，设置按钮的‘透明度’为0.5，设置按钮为‘半透明’状态
						button.setAlpha(pressedAlpha);
						// 使用上述设置的‘透明度’，而不是默认的‘不透明’
						button.invalidate();
						break;
					case MotionEvent.ACTION_UP: 
						// 松开按钮时，设置按钮的‘透明度’为1.0，设置按钮为‘不透明’状态
						button.setAlpha(normalAlpha);
						// 使用上述设置的‘完全不透明’，而不是默认的‘半透明’
						button.invalidate();
					default:
						break;
				}
				return false;
			});
		}
		
		// Forces the button visible even when createButton hid it for having no default text, so a
		// button configured only through custom properties appears.
		if (button.getVisibility() != View.VISIBLE) {
			button.setVisibility(View.VISIBLE);
		}
		button.setClickable(true);

		// 设置自定义监听器.
		if (buttonProperties.useCustomClickEvent) {
			// This also replaces any click listener set in onCreate.
			button.setOnClickListener(customClickListener);
		} else {
			button.setOnClickListener(this);
		}
	}
	
	/**
	 * Builds a WRAP_CONTENT button, vertically centered in its RelativeLayout and placed by one
	 * rule; LEFT_OF and RIGHT_OF use rule_id as the anchor view id, while any other rule is added
	 * alone and rule_id is ignored, so callers pass -1. Non-empty text makes it VISIBLE with 16 sp
	 * white text aligned by headerTextAlign; null or empty text leaves it INVISIBLE, still taking
	 * space and still usable as an anchor.
	 */
	private Button createButton(int id, String text, int rule, int rule_id) {
		Button button;
		// 创建按钮
		if (useOldTheme) {
			// Wrapping the context makes the button take its default style from
			// android.R.style.Theme.
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme);
			button = new Button(ctw);
		} else {
			button = new Button(this);
		}
		
		button.setId(id);
		if (text != null && !text.isEmpty()) {
			button.setVisibility(View.VISIBLE);
			button.setText(text);
			button.setTextSize(16);
			button.setTextColor(Color.WHITE);

			if (this.headerTextAlign != null) {
				switch (this.headerTextAlign) {
					case "left":
						button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						break;
					case "right":
						button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						break;
					default:
						button.setGravity(Gravity.CENTER);
						break;
				}
			} else {
				button.setGravity(Gravity.CENTER);
			}
		} else {
			button.setVisibility(View.INVISIBLE);
		}

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// LEFT_OF和RIGHT_OF需要参照view的id
		if (rule != RelativeLayout.LEFT_OF && rule != RelativeLayout.RIGHT_OF){
			// Rules other than LEFT_OF and RIGHT_OF take no anchor, so rule_id is not passed for
			// them.
			buttonLayoutParams.addRule(rule);
		}else{
			buttonLayoutParams.addRule(rule, rule_id);
		}
		buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		button.setLayoutParams(buttonLayoutParams);
		
		return button;
	}
	
	@Override
	public void onClick(View view) {
		// Uses the delegator's WebView directly, unlike the custom click listener, which goes
		// through the engine.
		WebView webView = this.getMxpBaseDelegator().getAppView();
		
		switch (view.getId()) {
			// The left header button goes back in history and closes the dialog only when there is
			// no history; the right one always closes.
			case 101: // header左侧按钮
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					this.finish();
				}
				break;
			case 102: // header右侧按钮
				this.finish();
				break;
			// The footer back and forward buttons do nothing when there is no history in that
			// direction, and they never close the dialog.
			case footerBackButtonId:
				if (webView.canGoBack()) {
					webView.goBack();
				}
				break;
			case footerForwardButtonId:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;
			case footerSystemBrowserButtonId:
				// Opens the current URL outside the dialog, with
				// FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS passed by name; a null URL does nothing, and
				// any exception is reported and logged.
				String url = webView.getUrl();
				if (url != null) {
					try {
						ArrayList<String> list = new ArrayList<>();
						String appIntentFlag = "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS";
						list.add(appIntentFlag);
						AppIntentHelper.startIntent(this, url, new HashMap<>(), list, false);
					} catch (Exception e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log(logTag, e);
					}
				}
				break;
			default:
				break;
		}	
	}
	
	@Override
    public void onBackPressed() {
        // Mirrors the left header button: go back while there is history, otherwise close.
        WebView webView = this.getMxpBaseDelegator().getAppView();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

	/**
	 * Return the drawable ids last recorded for the header buttons, or -1 when none was recorded;
	 * the values are static, so they are shared across instances.
	 */
	public static int getLeftButtonImageId() {
		return leftButtonImageId;
	}

	public static int getRightButtonImageId() {
		return rightButtonImageId;
	}

	/**
	 * 获取标题id.
	 */
	public static int getTitleViewId() {
		// Fixed id used to find the title TextView again when custom title properties are applied.
		return 100;
	}

	/**
	 * 获取滚轮id.
	 */
	public static int getScrollViewId() {
		// Fixed id used to find the title's scroll view again when custom title properties are
		// applied.
		return 17152;
	}

	/**
	 * 获取左边按钮id.
	 */
	public static int getLeftButtonId() {
		// Matches case 101 in onClick and in the custom click listener.
		return 101;
	}

	/**
	 * 获取右边按钮id.
	 */
	public static int getRightButtonId() {
		return 102;
	}
}
