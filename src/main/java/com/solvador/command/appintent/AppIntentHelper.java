/*
 * Bridges Android view intents and the web layer in two directions. sendIntentToWebView passes the
 * data URI of the activity's launching intent to JavaScript as an 'appintent' message, along with
 * its String extras and decoded query parameters, then clears the URI so it is delivered only
 * once. To open another app, startIntent first builds an ACTION_VIEW intent with buildViewIntent
 * and checks it with canResolveIntent. It then adds String extras and flags looked up by name, and
 * starts the activity.
 */
package com.solvador.command.appintent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.util.StringResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class AppIntentHelper
{
    /**
     * <pre>
     * Send intent to WebView
     * </pre>
     */
    public static final boolean sendIntentToWebView(MXPBaseActivity hostActivity, WebView webView)
    {
        boolean handledIntent = false;

        Intent intent = hostActivity.getIntent();
        if (intent != null)
        {
            Uri uri = intent.getData();
            // Stays false when there is no launching intent or it carries no data URI, so callers
            // can tell whether a message was sent.
            if (uri != null)
            {
                JSONObject sendData = new JSONObject();
                try
                {
                    Bundle extras = intent.getExtras();
                    if (extras != null)
                    {
                        Set<String> keys = extras.keySet();
                        for (String key : keys)
                        {
                            Object value = extras.get(key);
                            if (value instanceof String)
                            {
                                sendData.put(key, extras.getString(key));
                            }
                        }
                    }

                    // Query parameters are put after the extras, so a parameter with the same key
                    // as an extra overwrites it in the message.
                    HashMap<String, String> params = parseQueryParams(uri);
                    Set<String> keys = params.keySet();

                    for (String key : keys)
                    {
                        sendData.put(key, params.get(key));
                    }
                }
                catch (Exception e)
                {
                    // A failure part way through is only logged, and the message is still sent
                    // with whatever keys were collected before it.
                    LogUtil.log("MAppIntent", e);
                }

                // The web view percent-decodes a javascript: URL before running it, so a '%' in the data is sent as "%25"
                webView.loadUrl("javascript:Mxp.fireMessageEvent('appintent', " + sendData.toString().replace("%", "%25") + ", false);");
                handledIntent = true;

                // prevent send intent twice
                intent.setData(null);
                // Writing the intent back without data makes a later call on the same activity
                // find no URI and return false.
                hostActivity.setIntent(intent);
            }
        }

        return handledIntent;
    }

    public static Intent buildViewIntent(String uri) throws MXPCreCommonException
    {
        // Null and empty schemes are rejected with a localized message before any intent is built.
        if (uri == null || uri.length() == 0)
        {
            throw new MXPCreCommonException(StringResolver.getInstance().resolveStringResource(
                    "mxp_appintent_msg_invalidscheme"));
        }

        if (uri.indexOf("://") == -1)
        {
            // if scheme has no '://', add it
            uri = uri + "://";
        }

        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    public static void startIntent(final MxpActivity mxpActivity, final String scheme, final HashMap data, final ArrayList flags, final boolean useStartActivityForResult) throws Exception
    {
        String flagName;
        Intent intent = buildViewIntent(scheme);

        // Resolution is checked before extras and flags are added, so a scheme no installed app
        // handles fails with a formatted "not found" message.
        if (!canResolveIntent(mxpActivity, intent))
        {
            String msgFormat = StringResolver.getInstance().format("mxp_appintent_msg_notfound", scheme);
            throw new MXPCreCommonException(msgFormat);
        }

        Set keys = data.keySet();

        for (Iterator iter = keys.iterator(); iter.hasNext();)
        {
            // Keys and values are cast to String, so the map must hold only strings.
            String key = (String) iter.next();
            intent.putExtra(key, (String) data.get(key));
        }

        for (Iterator iter = flags.iterator(); iter.hasNext();)
        {
            flagName = (String) iter.next();
            int flagValue = getIntentFlagValue(flagName);
            // The URI permission grant bits are always cleared. Example: "FLAG_ACTIVITY_NEW_TASK"
            // keeps its value, "FLAG_GRANT_READ_URI_PERMISSION" ends up 0, and an unknown name is
            // already 0, so addFlags adds nothing.
            flagValue &= ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            intent.addFlags(flagValue);
        }

        if (useStartActivityForResult)
        {
            // The result comes back to the activity's onActivityResult under this fixed request
            // code.
            mxpActivity.startActivityForResult(intent, 88990011);
        }
        else
        {
            mxpActivity.startActivity(intent);
        }
    }

    /**
     * Looks up the value of a static field of {@link Intent} by its name, 0 if there is none.
     */
    private static int getIntentFlagValue(String flagName)
    {
        Field[] fields = Intent.class.getDeclaredFields();
        for (Field f : fields)
        {
            if (Modifier.isStatic(f.getModifiers()))
            {
                if (f.getName().equals(flagName))
                {
                    try
                    {
                        // getInt(null) is valid because only static fields reach here. A matching
                        // name that is a String constant, such as ACTION_VIEW, makes the method
                        // end with 0.
                        return f.getInt(null);
                    }
                    catch (Throwable e)
                    {
                        // not readable as an int; keep searching
                    }
                }
            }
        }

        return 0;
    }

    public static boolean canResolveIntent(Activity activity, Intent intent)
    {
        List<ResolveInfo> result = activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        // True when at least one installed activity matches the intent's action, category and
        // data.
        return result.size() != 0;
    }

    // ----------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------

    private static HashMap<String, String> parseQueryParams(Uri uri)
    {
        // The still-encoded query is split, so '&' and '=' that are percent-encoded inside a value
        // do not split pairs. Each part is decoded only afterwards.
        String encodedQuery = uri.getEncodedQuery();
        HashMap<String, String> params = new HashMap<String, String>();

        if (encodedQuery == null)
        {
            return params;
        }

        for (String param : encodedQuery.split("&"))
        {
            int index = param.indexOf("=");
            // Pairs without '=' or with an empty key are dropped, and a repeated key keeps its
            // last value. Example: "a=1&b=x%20y&=z&c" gives {a=1, b=x y}.
            if (index > 0)
            {
                try
                {
                    params.put(Uri.decode(param.substring(0, index)), Uri.decode(param.substring(index + 1)));
                }
                catch (Exception e)
                {
                    LogUtil.log("MAppIntent", e);
                }
            }
        }

        return params;
    }
}
