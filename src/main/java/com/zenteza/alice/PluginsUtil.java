/*
 * Static bridge methods that read plugin arguments from a JSONArray, act on the device, and answer
 * with the JSONObject built by Util.returnData. The device actions are the soft keyboard, a
 * browser intent, an ordered broadcast, a toast, a SHA-512 hash, a new contact and window
 * brightness. The result's header holds returnCode 0 and returnDesc "succ" on success, or 1 and
 * "fail" otherwise. Most methods catch their own exceptions and turn them into the failure
 * envelope. State that spans calls lives in static fields: the reused toast in mToast, the thread
 * and handler in MobileUtil, and the first saved brightness mode in Ori_bright_mode.
 */
package com.zenteza.alice;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsUtil {

    /**
     * 키패드 열기/닫기
     *
     */
    public static JSONObject openKeypad(JSONArray args, Context target, View targetView) {
        // Defaults to hide until the first argument is read.
        boolean viewBoolean = false;
        try {
            // Reading index 0 here already throws a JSONException for an empty array or a
            // non-boolean value, and the outer catch turns it into a failure result before the
            // keyboard is touched.
            Util.dLog("parma :" + args.getBoolean(0));
            try {
                if (args.length() > 0 || (args.getString(0) != "" && args.getString(0) != null)) {
                    // org.json's getBoolean accepts a Boolean or the strings "true" and "false" in
                    // any case.
                    viewBoolean = args.getBoolean(0);
                } else {
                    viewBoolean = true;
                }
            } catch (JSONException je) {
                return Util.returnData(false);
            }

            // Showing uses targetView directly, while hiding goes through the view's application
            // window token, so hiding depends on targetView being attached to a window.
            InputMethodManager inputManager = (InputMethodManager) target.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (viewBoolean) {
                Util.dLog("keyPad Open :" + viewBoolean);
                inputManager.showSoftInput(targetView, 0);
            } else {
                Util.dLog("keyPad Hide :" + viewBoolean);
                inputManager.hideSoftInputFromWindow(targetView.getApplicationWindowToken(), 0);
            }

            // Success means only that the request was handed to the input method manager; the
            // boolean returned by show or hide is not checked.
            return Util.returnData(true);
        } catch (Exception e) {
            Util.dLog("openKeypad Exception:" + e.toString());
            return Util.returnData(false);
        }
    }

    /**
     * browser 기본 창으로 열기
     *
     */
    static JSONObject browser(JSONArray argument, Activity targetView) {
        String urlValue = "";
        try {
            // An empty array or a failed read of index 0 yields a failure result before any intent
            // is built.
            if (argument.length() > 0 && argument.getString(0) != "" && argument.getString(0) != null) {
                urlValue = argument.getString(0);
            } else {
                return Util.returnData(false);
            }
        } catch (JSONException je) {
            return Util.returnData(false);
        }
        try {
            Util.dLog("urlValue:" + urlValue);
            urlValue = Util.addHttp(urlValue);

            // ACTION_VIEW lets the system choose a handler; if none exists, startActivity throws
            // ActivityNotFoundException, which the catch below turns into a failure result.
            targetView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue)));

            return Util.returnData(true);
        } catch (Exception e) {
            Util.dLog("broewser Error : " + e);
            return Util.returnData(false);
        }
    }

    /**
     * sendBroadcast 전송
     *
     */
    public static JSONObject sendBroadcast(JSONArray args, Context target) {
        String category = "";
        String action = "";
        String permission = "";
        String key = "";
        String value = "";

        try {
            // All five positions are required in this order: category, action, receiver
            // permission, extra key, extra value; a missing index throws JSONException and nothing
            // is sent.
            category = args.getString(0);
            action = args.getString(1);
            permission = args.getString(2);
            key = args.getString(3);
            value = args.getString(4);
            Intent intent = new Intent(action);
            intent.addCategory(category);
            intent.putExtra(key, value);
            // Ordered delivery runs receivers one at a time by priority, and only receivers
            // holding the named permission get the intent; no result receiver is given, so any
            // result they set is not read.
            target.sendOrderedBroadcast(intent, permission);

            return Util.returnData(true);
        } catch (JSONException je) {
            Util.dLog("sendBroadcast JSONException : " + je);
            return Util.returnData(false);
        } catch (Exception e) {
            Util.dLog("sendBroadcast Exception : " + e);
            return Util.returnData(false);
        }

    }
    
    /**
     * Single toast shared by alcToast calls and touched only inside runnables on the toast
     * handler's thread, so successive calls update one toast's text instead of stacking new
     * toasts.
     */
    static Toast mToast;
    /**
     * alcToast 생성
     *
     */
    public static JSONObject alcToast(final JSONArray args, final Context target) {
        try {
            Util.dLog("alctoast:" + args.toString());

            // parseBoolean is true only for "true" in any case; any other text counts as a hide
            // request.
            final boolean isShow = Boolean.parseBoolean(args.getString(0));
            final String lableString = args.getString(1);
            final String delayTime = args.getString(2);
            // Upper-casing lets "top" and "center" match the checks inside the runnable.
            final String position = args.getString(3).toUpperCase(Locale.getDefault());
            Util.dLog("Toast isShow:" + isShow + "/lableString:" + lableString + "/delayTime:" + delayTime + "/position:" + position);

            // The worker thread is started lazily on the first call; checking for NEW prevents a
            // second start, which would throw IllegalThreadStateException.
            if( MobileUtil.toastThread.getState() == Thread.State.NEW){
                Util.dLog("toastThread start");
                MobileUtil.toastThread.start();
            }
            
            // The handler is created once and bound to that thread's looper, so every posted toast
            // runnable runs on the same thread in posting order.
            if( MobileUtil.mtHandler == null){
                Util.dLog("mtHandler new");
                MobileUtil.mtHandler = new Handler(MobileUtil.toastThread.getLooper());
            }

            // The method returns success as soon as the work is posted, so the result says only
            // that the request was queued, not that a toast appeared.
            MobileUtil.mtHandler.post(new Runnable() {
                @Override
                public void run() {

                    String lableStr = "";
                    if (!lableString.equals("")) {
                        lableStr = lableString;
                    }

                    int onDelayTime = Toast.LENGTH_SHORT;
                    // Only the exact text LONG selects the long duration; delayTime is not
                    // upper-cased, so "long" stays short.
                    if ("LONG".equals(delayTime)) {
                        onDelayTime = Toast.LENGTH_LONG;
                    }

                    // A reused toast keeps the duration it was created with; later calls change
                    // only its text and gravity.
                    if( mToast == null){
                        Util.dLog("mToast null");
                        mToast = Toast.makeText(target, lableStr, onDelayTime);
                    }else{
                        Util.dLog("mToast not null");
                        mToast.setText(lableStr);
                    }
                    
                    if ("TOP".equals(position)) {
                        // Top and bottom placements use a 50-pixel vertical offset from their
                        // edge; center uses none.
                        mToast.setGravity(Gravity.TOP, 0, 50);
                    } else if ("CENTER".equals(position)) {
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        mToast.setGravity(Gravity.BOTTOM, 0, 50);
                    }

                    // An empty label or a false isShow drops the reference without cancelling the
                    // visible toast, so the next call builds a fresh toast with its own duration.
                    if (isShow && !lableString.equals("")) {
                        Util.dLog("Toast is Show");
                        mToast.show();
                    } else {
                        Util.dLog("Toast is Null");
                        mToast = null;
                    }
                }
            });

            return Util.returnData(true);
        } catch (Exception e) {
            return Util.returnData(false);
        }
    }   

    /**
     * Hashes the first argument's text and returns it under body.encData as 128 lowercase hex
     * characters, two for each of the 64 digest bytes.
     */
    public static JSONObject encryptSHA512(JSONArray args) {
        JSONObject encValue = new JSONObject();

        String value = null;
        boolean encSucc = false;
        try {
            if (args.length() > 0 || (args.getString(0) != "" && args.getString(0) != null)) {
                value = args.getString(0);
            } else {
                value = null;
            }
        } catch (JSONException je) {
            return Util.returnData(false);
        }

        try {
            try {
                // getBytes uses the default charset, which on Android is UTF-8, so non-ASCII input
                // is hashed as UTF-8 bytes.
                byte[] souceData = value.getBytes();

                byte[] byteData = MessageDigest.getInstance("SHA-512").digest(souceData);

                // Each byte is masked to 0..255 and zero-padded to two digits; for example, byte
                // 0x0A gives "0a" and -1 gives "ff".
                String resultValue = Util.toHexString(byteData);
                encValue.put("encData", resultValue);

                encSucc = true;

            } catch (Exception e) {
                Util.dLog("[encryptSHA512]Exception : " + e);
                encSucc = false;
            }

            // On success this return stands, because the finally block acts only when encSucc is
            // false.
            return Util.returnData(encSucc, encValue);
        } finally {
            // 암호화 실패 시에도 빈 값으로 성공을 반환한다.
            try {
                if (!encSucc) {
                    encValue.put("encData", "");

                    return Util.returnData(true, encValue);
                }
            } catch (JSONException je) {
                // Only a failure to write the empty encData yields a failure result, and that
                // result has no body.
                encSucc = false;
                return Util.returnData(encSucc);
            }
        }
    }

    /**
     * 주소록 생성
     *
     */
    public static JSONObject saveContact(JSONArray args, final Context target) {

        // Each field stays null when its index is missing; because the reads run in order inside
        // one try, a missing index also leaves every later field null. For example, a two-element
        // array fills only name and tel.
        String nameStr = null;
        String telStr = null;
        String celStr = null;
        String mailStr = null;
        String imageUrl = null;
        Util.returnData(false);

        try {
            nameStr = args.getString(0);
            telStr = args.getString(1);
            celStr = args.getString(2);
            mailStr = args.getString(3);
            imageUrl = args.getString(4);
        } catch (JSONException je) {

        }

        // Index 0 is the raw contact insert; every data row below back-references index 0, so the
        // batch links each row to the new raw contact's id.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        //@formatter:off
        operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE,  null)
                .withValue(RawContacts.ACCOUNT_NAME,  null)
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                .build()
                );

        if (nameStr != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, nameStr)
                    .build()
                    );
        }

        // The second argument is stored as a mobile number, and the third below as a work number.
        if (telStr != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, telStr)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build()
                    );
        }
        if (celStr != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, celStr)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)
                    .build()
                    );
        }
        // The email row is typed as work.
        if (mailStr != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, mailStr)
                    .withValue(Email.TYPE, Email.TYPE_WORK)
                    .build()
                    );
        }
        byte[] imgstream = null;

        // The image is fetched on the caller's thread; a URL that can't be opened or decoded into
        // a bitmap fails the whole call before any contact row is written.
        if (imageUrl != null && !"".equals(imageUrl)) {
            try {
                URL url = new URL(imageUrl);
                URLConnection uc = url.openConnection();
                InputStream is = uc.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                if (bm == null) {
                    return Util.returnData(false);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap is re-encoded as JPEG at quality 80 and stored as the blob of the
                // Photo row.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                imgstream = stream.toByteArray();
            } catch (MalformedURLException e) {
                Util.dLog("saveContact MalformedURLException:" + e);
                return Util.returnData(false);
            } catch (IOException ie) {
                Util.dLog("saveContact IOException:" + ie);
                return Util.returnData(false);
            }

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, imgstream)
                    .build()
                    );
        }

        try {
            // Writing requires contacts write permission; any exception from the batch, including
            // a SecurityException, becomes a failure result.
            target.getContentResolver().applyBatch("com.android.contacts", operations);
        } catch (Exception e) {
            Util.dLog("saveContact getContentResolver:" + e);
            return Util.returnData(false);
        }

        return Util.returnData(true);
    }	    

    /**
     * System brightness mode saved by the first "on" call, with -1 meaning nothing is saved yet;
     * it is never reset in this file, so later "off" calls restore from that first saved mode.
     */
    public static int Ori_bright_mode = -1;

    public static JSONObject screenBrightness(JSONArray args, final Activity target) {
        boolean mode;
        final float setBrightness;

        try {
            mode = Boolean.parseBoolean(args.getString(0));

            // True forces full window brightness 1.0; -1 removes the window override so the screen
            // follows the system setting again.
            setBrightness = (mode) ? 1F : -1F;
        } catch (JSONException je) {
            Util.dLog("param error");
            return Util.returnData(false);
        }

        try {            
            // Each getInt here throws SettingNotFoundException if the mode setting is absent,
            // which skips the mode handling but still applies the window brightness below.
            Util.dLog("현재 자동밝기 상태:"+Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
            
            // Saving only when nothing is saved keeps the user's original mode, such as AUTOMATIC,
            // even when a later "on" call sees the MANUAL mode this method set.
            if(mode && Ori_bright_mode < 0){
                Ori_bright_mode = Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            }
            
            if(mode && Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                Util.dLog("자동밝기 끔S:"+mode+"/"+Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) );
                // This changes the system-wide mode, which requires the WRITE_SETTINGS permission.
                Settings.System.putInt(
                        target.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                
            }else if(!mode && Ori_bright_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                // Automatic mode is restored only when the saved original was automatic; otherwise
                // "off" leaves the system mode as it is.
                Util.dLog("자동밝기 컴S:"+mode+"/"+Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) );
                Settings.System.putInt(
                        target.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC); 
                Util.dLog("자동밝기 끔E:"+mode+"/"+Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) );
                Util.dLog("자동밝기 1 설정.");
            }else {
                Util.dLog("자동밝기 etc");
            }
        } catch (SettingNotFoundException e1) {
            e1.printStackTrace();
        }
        
        try {
            // The thread only hops back to the UI thread, where window attributes must be changed,
            // so the method returns before the brightness is applied.
            new Thread(new Runnable() { 
                @Override
                public void run() {
                    target.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                           // Changes to the attributes object take effect only once they are
                           // passed back through setAttributes.
                           WindowManager.LayoutParams layoutParams = target.getWindow().getAttributes();
                           layoutParams.screenBrightness = setBrightness;
                           target.getWindow().setAttributes(layoutParams); 
                            
                            try {
                                Util.dLog("변경밝기:"+Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));                            
                            } catch (SettingNotFoundException e) {
                            }                        
                            
                        }
                    });
                }
            }).start();
        
            return Util.returnData(true);
        } catch (Exception e) {
            Util.dLog("screenBrightness Exception : " + e);
            return Util.returnData(false);
        }
    }
}
