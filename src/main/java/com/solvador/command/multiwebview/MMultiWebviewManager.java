/*
 * Keeps one shared stack of multi-webview entries in a list, with index 0 at the bottom and the
 * last element on top. It answers lookups by unique id or by view id. Lookups scan from the bottom
 * and return the first match, so duplicate ids resolve to the lowest entry. It also builds JSON
 * event payloads and delivers them to webviews by running a JavaScript call. For load start and
 * stop events it also delivers them to the next webview to be shown.
 */
package com.solvador.command.multiwebview;

import android.view.View;

import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.config.MultiWebviewConfig;
import com.solvador.command.multiwebview.config.MultiWebviewItem;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MMultiWebviewManager
{
    public enum EventType
    {
        loadStart, loadStop, loadError, exit, recvData
    }

    public enum EventKey
    {
        type, strUrl, uniqueId, code, message, data, from, to, customData
    }

    /**
     * Created eagerly at class load; every getInstance call returns this object and its single
     * list.
     */
    private static MMultiWebviewManager instance = new MMultiWebviewManager();
    private final String tag = "MMultiWebviewManager";
    private ArrayList<MultiWebviewItem> webviews = new ArrayList<>();

    private MMultiWebviewManager()
    {
    }

    public static MMultiWebviewManager getInstance()
    {
        return instance;
    }

    public final void clear()
    {
        this.webviews.clear();
    }

    public final void addWebview(MultiWebviewItem webviewItem)
    {
        this.webviews.add(webviewItem);
    }

    public final void insertWebview(int index, MultiWebviewItem webviewItem)
    {
        // Index 0 is the bottom of the stack.
        this.webviews.add(index, webviewItem);
    }

    /**
     * Removes the first entry with the id and appends it; for example, moving a in [a, b, c] gives
     * [b, c, a]. An unknown id changes nothing.
     */
    public final void moveWebviewToTop(String uniqueId)
    {
        MultiWebviewItem foundItem = null;
        for (MultiWebviewItem item : this.webviews)
        {
            if (item.getConfig().getUniqueId().equals(uniqueId))
            {
                foundItem = item;
                break;
            }
        }
        if (foundItem != null)
        {
            this.webviews.remove(foundItem);
            this.webviews.add(foundItem);
        }
    }

    public final boolean containsWebview(String uniqueId)
    {
        for (MultiWebviewItem item : this.webviews)
        {
            if (item.getConfig().getUniqueId().equals(uniqueId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no entry has the id; otherwise it removes only the first matching entry
     * and returns the list's result.
     */
    public final boolean removeWebview(String uniqueId)
    {
        MultiWebviewItem findItem = this.findWebview(uniqueId);
        if (findItem == null)
        {
            return false;
        }
        return this.webviews.remove(findItem);
    }

    public final MultiWebviewItem findWebview(String uniqueId)
    {
        MultiWebviewItem findItem = null;
        for (MultiWebviewItem item : this.webviews)
        {
            if (item.getConfig().getUniqueId().equals(uniqueId))
            {
                findItem = item;
                break;
            }
        }
        return findItem;
    }

    public final MultiWebviewItem getTopWebview()
    {
        if (!this.webviews.isEmpty())
        {
            return this.webviews.get(this.webviews.size() - 1);
        }
        return null;
    }

    /**
     * Matches by View.getId rather than by reference, so entries whose views share an id resolve
     * to the first one.
     */
    public final MultiWebviewItem findWebviewByView(MXPWebView webview)
    {
        if (webview == null)
        {
            return null;
        }
        MultiWebviewItem foundWebview = null;
        for (MultiWebviewItem item : this.webviews)
        {
            if (item.getWebView().getId() == webview.getId())
            {
                foundWebview = item;
                break;
            }
        }
        return foundWebview;
    }

    /**
     * 查找一个应该下一个显示的webview，
     * 1、找到倒数第一个可见的弹窗webview即为返回结果，
     * 2、如果没有找到，则默认为使用第一个弹窗webview作为结果
     *
     * @param excludeWebview 需要找到一个可见页面，并排除这个页面
     */
    public final MultiWebviewItem findFallbackWebview(MXPWebView excludeWebview)
    {
        // Walks from the bottom and remembers the latest visible view below the excluded one;
        // entries above the excluded view are never examined. For example, [a visible, b gone, c
        // excluded, d visible] yields a. When nothing qualifies, the bottom entry is returned even
        // if it is hidden or is the excluded view itself; an empty stack gives null.
        MultiWebviewItem lastVisibleItem = null;
        for (MultiWebviewItem item : this.webviews)
        {
            MXPWebView webview = item.getWebView();
            if (webview.getId() == excludeWebview.getId())
            {
                // 特殊处理排除的webview，我们直接跳出查找
                break;
            }
            else if (webview.getVisibility() == View.VISIBLE)
            {
                lastVisibleItem = item;
            }
        }
        if (lastVisibleItem == null && !this.webviews.isEmpty())
        {
            // 如果没找到一个合适的可用的弹窗窗口，则只能使用第一个了
            lastVisibleItem = this.webviews.get(0);
        }
        return lastVisibleItem;
    }

    /**
     * 发送事件
     *
     * @param source 操作的源webview
     */
    public final void dispatchEvent(EventType type, MXPWebView source, JSONObject payload)
    {
        // Load start and stop reach both the source and the fallback beneath it; the identity
        // check keeps a fallback that is the source itself from getting the event twice.
        if (type == EventType.loadStart || type == EventType.loadStop)
        {
            // loadStart/loadStop 也派发给下一个应显示的webview
            MultiWebviewItem item = findFallbackWebview(source);
            MXPWebView webview = item.getWebView();

            if (source != null)
            {
                // The payload's JSON text is spliced into the script as an object literal
                // argument.
                source.evaluateJavascript("Mxp.fireMessageEvent('multiWebview', " + payload.toString() + ", false);");
            }
            if (webview != null && webview != source)
            {
                webview.evaluateJavascript("Mxp.fireMessageEvent('multiWebview', " + payload.toString() + ", false);");
            }
        }
        else
        {
            // Exit, error and data events go only to the source, so a null source means no view
            // receives them.
            if (source != null)
            {
                source.evaluateJavascript("Mxp.fireMessageEvent('multiWebview', " + payload.toString() + ", false);");
            }
        }
    }

    /**
     * A null config gives an empty object. For loadError the type, code and message fields all
     * hold the string loadError, with no id or url. Other types carry type, uniqueId and strUrl,
     * and customData is added only for load start or stop when it is non-empty.
     */
    public static JSONObject buildEventJson(EventType type, MultiWebviewConfig config)
    {
        JSONObject json = new JSONObject();
        if (config == null)
        {
            return json;
        }
        try
        {
            json.put(EventKey.type.name(), type.name());
            if (type == EventType.loadError)
            {
                json.put(EventKey.code.name(), type.name());
                json.put(EventKey.message.name(), type.name());
            }
            else
            {
                json.put(EventKey.uniqueId.name(), config.getUniqueId());
                json.put(EventKey.strUrl.name(), config.getUrl());
                if (type == EventType.loadStart || type == EventType.loadStop)
                {
                    if (config.getCustomData() != null && config.getCustomData().length() > 0)
                    {
                        json.put(EventKey.customData.name(), config.getCustomData());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // After reporting and logging, the type is overwritten with loadError, and any fields
            // put before the failure stay in the object.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(MMultiWebviewManager.getInstance().tag, e);
            try
            {
                json.put(EventKey.type.name(), EventType.loadError.name());
            }
            catch (JSONException e2)
            {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(MMultiWebviewManager.getInstance().tag, e2);
            }
        }
        return json;
    }

    public final int getCount()
    {
        return this.webviews.size();
    }

    /**
     * Both list methods build a new list in stack order, bottom first, so changing it leaves the
     * manager's entries untouched. refreshRootLayout uses the id list's emptiness to detect an
     * empty stack.
     */
    public final ArrayList<MXPWebView> getWebviews()
    {
        ArrayList<MXPWebView> list = new ArrayList<>();
        for (MultiWebviewItem item : this.webviews)
        {
            list.add(item.getWebView());
        }
        return list;
    }

    public final ArrayList<String> getWebviewIds()
    {
        ArrayList<String> list = new ArrayList<>();
        for (MultiWebviewItem item : this.webviews)
        {
            list.add(item.getConfig().getUniqueId());
        }
        return list;
    }

}
