/*
 * Stores per-app string key/value pairs as user data on an Android account. The account's name is
 * the app id, and its type is read once from the authenticator XML resource. The public get, set,
 * putAll, remove, removeAll and exists calls all go through getUserData or storeData. Those two
 * validate arguments, run ensureAuthenticator and create the account when it is missing. Failures
 * are raised as AppCommException with a numeric code: 1 when no account type is available, 2 for a
 * missing key, 3 for an empty key or null value, 4 when the account cannot be added and 5 on a
 * SecurityException.
 */
package com.solvador.command.appcomm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class MAppComm {
    /**
     * accountType and the two flags are filled in by ensureAuthenticator and shared by every
     * caller of the singleton.
     */
    private boolean accountTypeFound = false;
    private String accountType = "";
    private boolean authenticatorChecked = false;
    private static final MAppComm instance = new MAppComm();
    
    private MAppComm() {}
    
    public static final MAppComm getInstance() {
        return instance;
    }
    
    /**
     * Reads the account type only once. authenticatorChecked is set even if the service is
     * disabled or parsing fails, so from then on every call without an account type throws code 1
     * without looking again.
     */
    private void ensureAuthenticator(Context context) throws AppCommException {
        if (!authenticatorChecked) {
            try {
                // 1. Check Service Enable or Disable
                PackageManager pm = context.getPackageManager();
                ComponentName cn = new ComponentName(context, MXPAuthenticationService.class);
                
                ServiceInfo si = null;
                try {
                    si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.log("MAppCommunication", e);
                }
                
                if (si != null && si.enabled) { // 2. Get account-type from resource file.
                    Resources resource = context.getResources();
                    // If no xml/authenticator resource exists, the id is 0 and getXml throws; the
                    // outer catch then logs this as a parse error.
                    int id = resource.getIdentifier("authenticator", "xml", context.getPackageName());
                    XmlResourceParser parser = resource.getXml(id);
                    int event = -1;
                    
                    do {
                        event = parser.next();
                        if (event == XmlPullParser.START_TAG) {
                            // Only the first account-authenticator tag is read, and its
                            // android:accountType must be non-empty for the type to count as
                            // found.
                            if (parser.getName().equals("account-authenticator")) {
                                accountType = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                                
                                if (accountType != null && accountType.length() > 0)
                                    accountTypeFound = true;
                                
                                break;
                            }
                        }
                    } while (event != XmlPullParser.END_DOCUMENT);
                }
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MAppCommunication", "Error to parse authenticator.xml");
                LogUtil.log("MAppCommunication", e);
            }
            
            authenticatorChecked = true;
        }
        
        if (!accountTypeFound) {
            throw new AppCommException(1, "");
        }
    }
    
    private static void checkKey(String key) throws AppCommException {
        if (key == null || key.length() == 0) {
            throw new AppCommException(3, "");
        }
    }
    
    /**
     * In put mode every value must be non-null. removeAll passes false, so its null values pass
     * this check.
     */
    private void checkMap(HashMap<String, String> params, boolean isPutMode) throws AppCommException {
        for (String key : params.keySet()) {
            checkKeyValue(key, params.get(key), isPutMode);
        }
    }
    
    private static void checkKeyValue(String key, String value, boolean isPutMode) throws AppCommException {
        if (key == null || key.length() == 0) {
            throw new AppCommException(3, "");
        }
        
        if (isPutMode && value == null) {
            throw new AppCommException(3, "");
        }
    }
    
    public String get(Context context, String appID, String key) throws AppCommException {
        
        // Get value
        String value = getUserData(context, appID, key);
        
        // Check whether a value is valid or not.
        if (value == null) {
            throw new AppCommException(2, key);
        }
        
        
        return value;
    }
    
    public final void putAll(Context context, String appID, HashMap<String, String> params) throws AppCommException {
        storeData(context, appID, params, true);
    }
    
    public void set(Context context, String appID, String key, String value) throws AppCommException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        putAll(context, appID, params);
    }
    
    /**
     * Every key is checked with exists before anything is stored. A single missing key therefore
     * throws code 2 and none of the keys is changed. exists may itself create the account.
     */
    public final void removeAll(Context context, String appID, ArrayList<String> params) throws AppCommException {
        HashMap<String, String> map = new HashMap<String, String>();
        
        for (String key : params) {
            if (!exists(context, appID, key))
                throw new AppCommException(2, "key[" + key + "] is not exist.");
            
            map.put(key, null);
        }
        
        storeData(context, appID, map, false);
    }
    
    public final void remove(MxpActivity activity, String appID, String key) throws AppCommException {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);
        removeAll(activity, appID, keys);
    }
    
    /**
     * Calls getUserData, so checking a key also creates the account for appID if it does not exist
     * yet.
     */
    public final boolean exists(Context context, String appID, String key) throws AppCommException {
        return getUserData(context, appID, key) != null;
    }
    
    private static boolean accountExists(Context context, Account account) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        
        // An account matches only when both name and type are equal, so the same app id under
        // another account type is treated as absent.
        for (Account e : accounts) {
            if (e.name.equals(account.name) && e.type.equals(account.type))
                return true;
        }
        
        return false;
    }
    
    /**
     * Creates the account with no user data when it is missing, then returns the stored value, or
     * null when the key has none; get turns a null result into code 2.
     */
    private String getUserData(Context context, String appID, String key) throws AppCommException {
        checkKey(appID);
        checkKeyValue(key, null, false);
        ensureAuthenticator(context);
        AccountManager am = AccountManager.get(context);
        Account account = new Account(appID, accountType);
        
        if (accountExists(context, account)) {
            
        } else if (!am.addAccountExplicitly(account, accountType, null)) {
            throw new AppCommException(4, appID);
        }
        
        /** android.accounts.AccountManager.getUserData(Account account, String key)는 SecurityException을 던질 수 있으므로 예외처리를 한다.
         * */
        String value = null;
        
        try {
            value = am.getUserData(account, key);
        } catch (SecurityException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MAppCommunication", e);
            throw new AppCommException(5, e.getMessage() + ", [android:accountType = " + appID + "]");
        }
        
        return value;
    }
    
    private void storeData(Context context, String appID, HashMap<String, String> params,
                           boolean isPutMode) throws AppCommException {
        
        checkKey(appID);
        checkMap(params, isPutMode);
        ensureAuthenticator(context);
        AccountManager am = AccountManager.get(context);
        Account account = new Account(appID, accountType);

        // An existing account is updated key by key; a new account receives all pairs at once as
        // the initial user data bundle given to addAccountExplicitly.
        if (accountExists(context, account)) {
            for (String key : params.keySet()) {
                am.setUserData(account, key, params.get(key));
            }
        } else {
            Bundle options = new Bundle();

            for (String key : params.keySet()) {
                options.putString(key, params.get(key));
            }

            if (!am.addAccountExplicitly(account, accountType, options)) {
                throw new AppCommException(4, appID);
            }
        }
    }
}
