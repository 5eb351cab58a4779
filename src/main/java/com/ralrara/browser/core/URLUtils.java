/*
 * Turns typed text, intents and history into URLs the browser can load, and classifies URLs it has
 * loaded. smartUrlFilter is the core: getUrlFromIntent sends VIEW and SEARCH intents through it,
 * and it sends search text to composeSearchUrl or to one of the quick-search templates. Every
 * member is static, and lastSearch is the one piece of shared mutable state. The YouTube helpers
 * and the search-results-page helpers work only on URL strings. The SERP helpers are keyed on the
 * matching positions of Constants.SERP_CATEGORY_URLS and SERP_CATEGORIES.
 */
package com.ralrara.browser.core;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.URLUtil;

import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils extends URLHelper {

    /**
     * Token each quick-search template holds where the query goes; it is passed to
     * URLUtil.composeSearchUrl together with the template.
     */
    final static String QUERY_PLACE_HOLDER = "%s";
    /**
     * QuickSearch_G is the default search template used by composeSearchUrl; the other four
     * templates are chosen by a one-letter prefix in smartUrlFilter.
     */
    final static String QuickSearch_G = "http://search.vendor.example/m?client=mobile-vendor&q=" + QUERY_PLACE_HOLDER;
    final static String QuickSearch_L = "http://search.vendor.example/m?client=mobile-vendor" + "&site=local&q=" + QUERY_PLACE_HOLDER + "&near=mountain+view";
    final static String QuickSearch_W = "http://en.wikipedia.org/w/index.php?search=" + QUERY_PLACE_HOLDER + "&go=Go";
    final static String QuickSearch_D = "http://dictionary.reference.com/search?q=" + QUERY_PLACE_HOLDER;
    final static String QuickSearch_B = "http://www.bing.com/search?q=" + QUERY_PLACE_HOLDER;

    /**
     * Query last given to composeSearchUrl, starting empty; searches built straight from the W, D,
     * L and B templates do not update it.
     */
    static String lastSearch = "";

    /**
     * Group 1 is the scheme with its separator ("://" for http, https and file, ":" alone for
     * data, about, content, javascript and skyfire), and group 2 is the rest; (?i) lets the scheme
     * match in any case.
     */
    static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:data|about|content|javascript|skyfire):)(.*)");

    /**
     * Returns the URL of the latest visited TYPE_HISTORY entry with a positive visit count, or
     * null when there is no such row or the query throws, in which case the exception is logged.
     */
    public static String getLastURL() {
        // Column 1 of query_params is read as the URL.
        final int URL_INDEX = 1;

        final String query_params[] = { DataProvider.HistoryData._ID, DataProvider.HistoryData.URL };
        String whereClause = DataProvider.HistoryData.COUNT + " > 0 AND " + DataProvider.HistoryData.TYPE + " = ?";
        String[] whereArgs = { Integer.toString(DataProvider.HistoryData.TYPE_HISTORY) };
        // Sorting VISITED in descending order makes the first row the most recent visit, so only
        // moveToFirst is needed.
        String orderBy = DataProvider.HistoryData.VISITED + " DESC";
        String lastURL = null;

        try {
            Cursor cursor = MainActivity.runQuery(DataProvider.HistoryData.CONTENT_URI,query_params,whereClause,whereArgs,orderBy);
            if(cursor.moveToFirst())
            {
                lastURL = cursor.getString(URL_INDEX);
            }
            cursor.close();
        } catch (Exception e) {
            MLog.e("URLHelper",e);
        }
        return lastURL;
    }
// This method processes URLs:
// 1) A URL with an accepted scheme and no spaces is returned with its scheme
//      lower-cased.
// 2) A string starting with one of "g ", "w ", "d ", "l ", "b " is turned into
//      the matching quick search URL, with the text after the "x " put in place
//      of "%s".
// 3) A string without spaces that looks like a web URL is completed by
//      URLUtil.guessUrl.
// 4) Anything else becomes a default search URL.
    public static String smartUrlFilter(Uri inUri) {
        String retVal = null;
        if (inUri != null) {
            retVal = smartUrlFilter(inUri.toString());
        }
        return retVal;
    }

    /**
     * inUrl must be non-null, since indexOf is called on it before any check.
     */
    public static String smartUrlFilter(String inUrl)
    {
        String retVal = inUrl;
        boolean hasSpace = inUrl.indexOf(' ') != -1;

        Matcher acceptedUriSchema = ACCEPTED_URI_SCHEMA.matcher(inUrl);
        if (!hasSpace && acceptedUriSchema.matches())
        {
            final String acceptedPrefix = acceptedUriSchema.group(1);
            final String strippedUrl = acceptedUriSchema.group(2);
            String lowerCasePrefix = acceptedPrefix.toLowerCase();
            if (!lowerCasePrefix.equals(acceptedPrefix))
            {
                retVal = lowerCasePrefix + strippedUrl;
            }
            return retVal;
        }
        else if (hasSpace)
        {
            // Check if search for Wikipedia, Google, LocalGoogle, Dictionnary, Bing
            if (inUrl.length() > 2 && inUrl.charAt(1) == ' ')
            {
                char command = inUrl.charAt(0);
                if (command == 'g')
                {
                    FlurryHelper.logEvent("SEARCH");
                    // Only this call and the fallback branches go through composeSearchUrl, so
                    // only they update lastSearch.
                    retVal = composeSearchUrl(inUrl.substring(2));
                }
                else if (command == 'w')
                {
                    FlurryHelper.logEvent("SEARCH");
                    retVal = URLUtil.composeSearchUrl(inUrl.substring(2), QuickSearch_W,QUERY_PLACE_HOLDER);
                }
                else if (command == 'd')
                {
                    FlurryHelper.logEvent("SEARCH");
                    retVal = URLUtil.composeSearchUrl(inUrl.substring(2), QuickSearch_D,QUERY_PLACE_HOLDER);
                }
                else if (command == 'l')
                {
                    FlurryHelper.logEvent("SEARCH");
                    retVal = URLUtil.composeSearchUrl(inUrl.substring(2), QuickSearch_L,QUERY_PLACE_HOLDER);
                }
                else if (command == 'b')
                {
                    FlurryHelper.logEvent("SEARCH");
                    retVal = URLUtil.composeSearchUrl(inUrl.substring(2), QuickSearch_B,QUERY_PLACE_HOLDER);
                }
               else
                {
                    FlurryHelper.logEvent("SEARCH");
                    retVal = composeSearchUrl(inUrl);
                }
            }
            else
            {
                FlurryHelper.logEvent("SEARCH");
                retVal = composeSearchUrl(inUrl);
            }
        }
        else if (WEB_URL_PATTERN.matcher(inUrl).matches())
        {
            retVal = URLUtil.guessUrl(inUrl);
        }
        else
        {
            FlurryHelper.logEvent("SEARCH");
            retVal = composeSearchUrl(inUrl);
        }
        return retVal;
    }

    public static String fixUrl(String inUrl){
        if (inUrl.startsWith("http://") || inUrl.startsWith("https://")){
            return inUrl;
        }

        if (inUrl.startsWith("http:") ||
                inUrl.startsWith("https:")) {
             if (inUrl.startsWith("http:/") ||
                inUrl.startsWith("https:/")) {
                // Because the prefix is "http:/" or "https:/", the first slash is the one right
                // after the colon; "/" has no special meaning in a regex, so replaceFirst treats
                // it literally.
                inUrl = inUrl.replaceFirst("/", "//");
             } else
                inUrl = inUrl.replaceFirst(":", "://");
         }
        return inUrl;
    }

    /**
     * Returns null for a null intent, for an action other than VIEW, SEARCH or WEB_SEARCH, or when
     * the data or query is missing.
     */
    public static String getUrlFromIntent(Intent intent) {
        String url = null;

        if (intent != null) {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action)) {
                url = smartUrlFilter(intent.getData());
                // A content URL whose resolved type is image/png gets "?image/png" appended.
                if (url != null && url.startsWith("content:")) {
                    // Append the mime-type to the url if it is available.
                    String mimeType = intent.resolveType(MainActivity.getMainContentResolver());
                    if (mimeType != null) {
                        url += "?" + mimeType;
                    }
                }
            } else if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                if (query != null) {
                    // fixUrl runs first, so a typed "http:a.com" is repaired before smartUrlFilter
                    // tests it against the scheme pattern.
                    url = smartUrlFilter(fixUrl(query));
                }
            }
        }

        if (url!= null && url.startsWith("http://www.google.")) {
            Uri uri = Uri.parse(url);
            String source = uri.getQueryParameter("source");
            // A source parameter starting with "android-" in any case leaves the URL untouched.
            if (source != null && source.toLowerCase().startsWith("android-")) {
            } else  {
                // perform search redirection as query is not from MainActivity.
                String client = uri.getQueryParameter("client");
                // With no client parameter the URL is kept. With another client, the
                // "client=value" text is cut from the encoded query and the rest is put after the
                // G template's host and client, so "q=cats&client=foo" becomes "q=cats&".
                if (client != null) {
                    if (!client.equals("mobile-vendor")) {
                        String uriQuery = uri.getEncodedQuery();
                        uriQuery = uriQuery.replace("client=" + client, "");
                        url = "http://search.vendor.example/m?client=mobile-vendor&" + uriQuery;
                    }
                }
            }
        }
        return url;
    }


    /**
     * Stores the query in lastSearch before building the URL from the G template.
     */
    public static String composeSearchUrl(String inQuery)
    {
        lastSearch = inQuery;
        return URLUtil.composeSearchUrl(inQuery,QuickSearch_G, QUERY_PLACE_HOLDER);
    }

    /**
     * Checks if url belongs to one of the browser vendor's own sites,
     * not counting its search host.
     */
    public static boolean isRalraraURL(String url) {
        boolean isRalraraUrl = false;
        if(url != null) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // The host is null for a null or host-less URL. The search host is excluded in any
            // case, but the "vendor." test is case-sensitive.
            if (host != null && !host.equalsIgnoreCase("search.vendor.example")) {
                isRalraraUrl = host.contains("vendor.");
            }
        }
        return isRalraraUrl;
    }

    /**
     * Matches the http or https prefix with the www host only, so a bare host without www is not
     * matched.
     */
    public static boolean isYoutubeDesktopURL(String url) {
        return (url != null && (url.startsWith("http://www.youtube.") || url.startsWith("https://www.youtube.")));
    }

    public static boolean isYoutubeMobileURL(String url) {
        return (url != null && (url.startsWith("http://m.youtube.") || url.startsWith("https://m.youtube.")));
    }


    /**
     * Uses the "v" query parameter when present; otherwise it takes the last path segment and cuts
     * it at whichever of '&' or '?' comes first, so "abc&t=5?x" gives amp 3, question 7 and the
     * result "abc".
     */
    public static String getYoutubeVideoId(String youtubeUrl) {
        Uri fullUri = Uri.parse(youtubeUrl);
        String videoId = fullUri.getQueryParameter("v");
        if (videoId == null) {
            videoId = fullUri.getLastPathSegment();
            int amp = videoId.indexOf("&");
            int question = videoId.indexOf("?");
            int sepIndex = -1;

            if (amp == -1 && question != -1) {
                sepIndex = question;
            } else if(amp != -1 && question == -1){
                sepIndex = amp;
            } else if(amp != -1 && question != -1) {
                if (amp < question)
                    sepIndex = amp;
                else
                    sepIndex = question;
            }
            
            if(sepIndex != -1){
                videoId = videoId.substring(0,sepIndex);
            }
        }
        return videoId;
    }

    /**
     * Index 0 is given only to URLs that isGoogleSearchURL accepts. The loop starts at 1, so entry
     * 0 is never matched as a substring and the first contained entry wins. A null URL or a URL
     * with no match gives -1.
     */
    public static int getSerpCategoryIndex(String url) {
        int index = -1;
        if (url == null) {
        } else if (isGoogleSearchURL(url)) {
            index = 0;
        } else {
            for (int i = 1; i < Constants.SERP_CATEGORY_URLS.length; i++) {
                if (url.contains(Constants.SERP_CATEGORY_URLS[i])) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static boolean isSerpUrl(String url) {
        return getSerpCategoryIndex(url) != -1;
    }

    public static String getYoutubeMobileURL(String u) {
        return u.replace("www.youtube.", "m.youtube.") ;
    }

    /**
     * The URL must pass isSerpUrl, since an index of -1 would throw
     * ArrayIndexOutOfBoundsException. For Twitter the keyword is the text after the last '/', so
     * ".../search/cats" gives "cats". Amazon reads "k", every other category reads "q", and a
     * missing parameter gives "".
     */
    public static String getSearchKeywordForSerp(String url) {
        String queryKey = "q";
        String keyword;
        Uri uri = Uri.parse(url);

        if (Constants.SERP_CATEGORIES[getSerpCategoryIndex(url)].equals("Twitter")) {
            keyword = url.substring(url.lastIndexOf("/") + 1);
        } else {
            if (Constants.SERP_CATEGORIES[getSerpCategoryIndex(url)].equals("Amazon")) {
                queryKey = "k";
            }
            keyword = uri.getQueryParameter(queryKey);
            if (keyword == null)
                keyword = "";
        }
        return keyword;
    }

    /**
     * The first contained SERP_CATEGORY_URLS entry, index 0 included, decides the outcome. Turning
     * safe search off appends the marker, and turning it on removes every copy of it; a URL that
     * is not a SERP URL is returned unchanged.
     */
    public static String getSafeSearchUrl(String url, boolean isSafeSearchOn) {
        for (String serpUrl : Constants.SERP_CATEGORY_URLS) {
            if (url.contains(serpUrl)) {
                if (!isSafeSearchOn){
                    url += "&safe_search=0";
                } else {
                    url = url.replace("&safe_search=0", "");
                }
                break;
            }
        }
        return url;
    }

    /**
     * A URL that is not a SERP URL always matches. A SERP URL fails only when the marker disagrees
     * with the setting: it is present while safe search is on, or absent while it is off.
     */
    public static boolean hasMatchWithSafeSearchSetting(String url, boolean isSafeSearchOn) {
        boolean match = true;
        for (String serpUrl : Constants.SERP_CATEGORY_URLS) {
            if (url.contains(serpUrl)) {
                if(isSafeSearchOn && url.contains("&safe_search=0") ){
                    match = false;
                } else if (!isSafeSearchOn && !url.contains("&safe_search=0")) {
                    match = false;
                }
                break;
            }
        }
        return match;
    }
}
