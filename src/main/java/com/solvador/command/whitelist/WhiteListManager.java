/*
 * Decides whether a URL may be loaded by matching it against regular expressions built from the
 * comma-separated list in MxpBaseProperties.urlWhiteList. The single instance is created when the
 * class loads, so the list is read only at that point. Each entry becomes an http/https pattern.
 * isUrlAllowed rewrites a URL as protocol, host, explicit port and path before matching it, and it
 * remembers allowed answers.
 */
package com.solvador.command.whitelist;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhiteListManager
{

    // ----------------------------------------------------------------
    // private variables
    // ----------------------------------------------------------------

    private final String              logTag   = "WhiteListManager";
    private static WhiteListManager  instance = new WhiteListManager();
    private ArrayList<Pattern>        patterns = new ArrayList<Pattern>();
    private HashMap<String, Boolean> resultCache = new HashMap<String, Boolean>();

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------

    public static WhiteListManager getInstance()
    {
        return instance;
    }

    // ----------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------

    private WhiteListManager()
    {
        String whiteListString = MxpBaseProperties.urlWhiteList;
        String[] origins = whiteListString.split(",");
        for (int i = 0, n = origins.length; i < n; i += 1)
        {
            // Blank entries between commas are skipped, and each kept entry is trimmed before it
            // is turned into a pattern.
            if(origins[i] != null && origins[i].length() != 0)
            {
                addOrigin(origins[i].trim(), false);
            }
        }
    }

    private void addOrigin(String origin, boolean subdomains)
    {
        try
        {
            // Everything from the last '?' on is cut off, because the checked URL never carries a
            // query.
            if(origin.contains("?")) {
                origin = origin.substring(0, origin.lastIndexOf('?'));
            }

            // A lone "*" becomes a pattern that matches every URL.
            if(origin.compareTo("*") != 0) {

                if(origin.startsWith("*.")) {
                    //change to make it http|s|* available example : *.example.com match example.example.com and http://example.example.com or https://example.com.
                    origin = origin.replaceFirst("\\*\\.", "(\\s{0}|*.)");
                }

                //Escape dots
                origin = origin.replaceAll("\\.", "\\\\.");

                //Replace wildcards with any chars
                origin = origin.replaceAll("[*]", ".*");

                //The checked URL has a port after the host, then the path: let a port stand there, and end the host there
                int pathStart = origin.indexOf('/', origin.contains("://") ? origin.indexOf("://") + 3 : 0);
                origin = (pathStart < 0) ? origin + "(:[0-9]+)?(/|$)" : origin.substring(0, pathStart) + "(:[0-9]+)?" + origin.substring(pathStart);

                if(origin.startsWith("http")) {
                    // The stored pattern starts with ^https?://, for example
                    // ^https?://example\.com(:[0-9]+)?(/|$).
                    patterns.add(Pattern.compile(origin.replaceFirst("https?://","^https?://"))); //match http or https
                }
                else {
                    patterns.add(Pattern.compile("^https?://" + origin)); //match http or https
                }
                LogUtil.log(logTag, "Origin to allow = " + origin);
            }
            else {
                LogUtil.log(logTag, "Unlimited access to network resources");
                patterns.add(Pattern.compile(".*"));
            }

        }
        catch (Exception e)
        {
            // An entry that does not compile is reported and skipped, and the other entries still
            // load.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
        }
    }

    public final boolean isUrlAllowed(String url)
    {
        // URLs starting with "about" are allowed without parsing.
        if (url.startsWith("about"))
        {
            return true;
        }

        try
        {
            URL aUrl = new URL(url);

            int port = (aUrl.getPort() == -1) ? aUrl.getDefaultPort() : aUrl.getPort();

            String checkUrl = aUrl.getProtocol() + "://" + aUrl.getHost() + ":" + port + aUrl.getPath();

            // Only allowed results are cached, so a refused URL is matched against every pattern
            // again on each call.
            if (resultCache.get(checkUrl) != null)
                return true;

            for (Pattern pattern : patterns)
            {
                Matcher matcher = pattern.matcher(checkUrl);
                // find() with a leading ^ means the pattern must match from the start but may stop
                // before the end of the path.
                if (matcher.find())
                {
                    resultCache.put(checkUrl, true);
                    return true;
                }
            }

            return false;
        }
        catch (MalformedURLException e)
        {
            // A URL that java.net.URL cannot parse, such as one with an unknown protocol, is
            // refused.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
        }

        return false;
    }

}
