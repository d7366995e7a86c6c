/*
 * Fetches ringtone lists, search results, suggestions, keywords, notifications, app lists and
 * storage data from URLs built by URLBuilder, and parses the JSON with Gson. Reads go through
 * getSource, which may use HttpRequest's cached path, or getSourceNonCache, which retries once;
 * both return an empty string on failure, so callers turn errors into empty results. The top-new,
 * top-down and keyword lists are memoized in static fields under the class lock, and clearCache
 * empties them. When a fetched list is empty and the server preference is active, bundled defaults
 * are returned without being stored.
 */
package com.brinerex.sms_free.request;

import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.defaultdata.DefaultRingtoneLoader;
import com.brinerex.sms_free.model.App;
import com.brinerex.sms_free.model.Notify;
import com.brinerex.sms_free.model.ObjectJson;
import com.brinerex.sms_free.model.OriginStorage;
import com.brinerex.sms_free.model.Ringtone;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownService {
    private static final String TAG = DownService.class.getName();
    /**
     * A null or empty list means "not loaded"; keywords is handed out directly, while the two top
     * lists are handed out only as copies.
     */
    private static List<Ringtone> keywords = new ArrayList<>();
    private static List<Ringtone> ringtoneTopDown;
    private static List<Ringtone> ringtoneTopNew;

    private static String getSource(MakeURL urlString) {
        return getSource(urlString, true);
    }

    /**
     * The cache flag selects sendGetUseCache over sendGetServer; any exception is logged and
     * becomes an empty string instead of being thrown.
     */
    public static String getSource(MakeURL url, boolean cache) {
        try {
            if (cache){
                return HttpRequest.sendGetUseCache(url.url());
            }
            return HttpRequest.sendGetServer(url.url());
        } catch (Exception e) {
            Utils.LOG(e, TAG, "getSource Exception");
            return "";
        }
    }

    /**
     * Retries once after an exception, then gives up with an empty string; auto is passed to
     * sendGetServer unchanged.
     */
    public static String getSourceNonCache(MakeURL url, boolean auto) {
        try {
            return HttpRequest.sendGetServer(url.url(), auto);
        } catch (Exception e) {
            Utils.LOG(e, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url(), auto);
            } catch (Exception e2) {
                Utils.LOG(e2, TAG, "Exception");
                return "";
            }
        }
    }

    /**
     * Never returns null: a blank response or a parse error gives an empty list, and every parsed
     * item is marked online.
     */
    private static List<Ringtone> getRingtones(MakeURL url) {
        List<Ringtone> items = new ArrayList<>();
        try {
            String source = getSource(url);
            if (source != null && !source.isEmpty()) {
                ObjectJson<Ringtone> ringL = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                for (Ringtone r : ringL.getData()) {
                    items.add(r.online(true));
                }
            }
        } catch (Exception e) {
            Utils.LOG(e, TAG, "Exception");
        }
        return items;
    }

    public static synchronized List<Ringtone> topnewRingtone()
    {
        // Fetches only while the cache is empty; a failed fetch stores an empty list, so the next
        // call tries again.
        if (isEmptyList(ringtoneTopNew)) {
            ringtoneTopNew = getRingtones(URLBuilder.getInstance().topnew());
            // The defaults are returned but not stored, so later calls keep trying the network.
            if (isGetFromDefault(ringtoneTopNew)) {
                return DefaultRingtoneLoader.loadDefaultRingtonesTopnew(MainApplication.getInstance().getApplicationContext());
            }
        }
        // Shallow copy: callers may add or remove entries without touching the cache, but the
        // Ringtone objects are shared.
        return makeClone(ringtoneTopNew);
    }

    public static synchronized List<Ringtone> topdownRingtone()
    {
        // Follows the same fetch, default and copy rules as topnewRingtone, using the topdown URL.
        if (isEmptyList(ringtoneTopDown)) {
            ringtoneTopDown = getRingtones(URLBuilder.getInstance().topdown());
            if (isGetFromDefault(ringtoneTopDown)) {
                return DefaultRingtoneLoader.loadDefaultRingtonesTopDown(MainApplication.getInstance().getApplicationContext());
            }
        }
        return makeClone(ringtoneTopDown);
    }

    public static List<Ringtone> searchRingtone(String q, int page) {
        return getRingtones(URLBuilder.getInstance().search().with(urlEncoder(q)).page(page));
    }

    private static String urlEncoder(String str) {
        try {
            // URLEncoder turns spaces into +, which is replaced with %20; " hello world " becomes
            // "hello%20world". On an encoding error the raw string is returned.
            return URLEncoder.encode(str.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return str;
        }
    }

    public static List<Ringtone> getSuggestion(String query, int size) {
        String source;
        List<Ringtone> items = new ArrayList<>();
        try {
            source = getSource(URLBuilder.getInstance().suggestion().with(urlEncoder(query)).size(size));
            if (source != null && source.length() > 0) {
                ObjectJson<Ringtone> ringL = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                items.addAll(ringL.getData());
            }
        } catch (Exception e) {
            Utils.LOG(e, "getSuggestion", "Exception");
        }
        return items;
    }

    public static synchronized List<Notify> getNotifies(String other, Set<String> lastIds) {
        List<Notify> ringL = new ArrayList<>();
        String from, to;
        try {
            // Each bound falls back to the current time, so with neither preference stored the
            // window is roughly zero length.
            from = String.valueOf(RingPreferences.getInstance().getLong("FirstOpenTime", System.currentTimeMillis()));
            to = String.valueOf(RingPreferences.getInstance().getLong("LastOpenTime", System.currentTimeMillis()));
            // Bypasses the cache path and sends the already-seen ids as one comma-joined sent
            // value.
            String source = getSourceNonCache(URLBuilder.getInstance().notifies()
                    .from(from)
                    .to(to)
                    .type(other)
                    .sent(Utils.join(",", lastIds))
                    .end(), false);

            if (source != null && source.length() > 0) {
                ObjectJson<Notify> ringLSource = new Gson().fromJson(source, ObjectJson.getType(Notify.class));
                // Ids in lastIds are dropped here whatever the server returned; when lastIds is
                // empty, every item is kept.
                if (!lastIds.isEmpty()) {
                    for (Notify item : ringLSource.getData()) {
                        if (!lastIds.contains(item.getId())) {
                            ringL.add(item);
                        }
                    }
                } else {
                    ringL.addAll(ringLSource.getData());
                }
            }
        } catch (Exception e) {
            Utils.LOG(e, "getNotifies", "Exception");
        }
        return ringL;
    }

    public static synchronized List<Ringtone> getKeywords() {
        // A loaded list is returned as the same instance, so callers share the cache itself.
        if (keywords != null && keywords.size() > 0) {
            return keywords;
        }
        // Reset before fetching; if parsing throws after some entries were added, those entries
        // stay and, being non-empty, are served on later calls.
        keywords = new ArrayList<>();
        String source;
        try {
            source = getSource(URLBuilder.getInstance().keywords());
            if (source != null && source.length() > 0) {
                ObjectJson<LinkedTreeMap> ringL = new Gson().fromJson(source, ObjectJson.getType(LinkedTreeMap.class));

                if (ringL.getData().size() > 0) {
                    // Only the first data object is read, and its keyword field is one
                    // comma-separated string: "pop, rock" yields the search_trends header entry,
                    // then entries named pop and rock.
                    LinkedTreeMap lt = ringL.getData().get(0);
                    keywords.add(Ringtone.newRingtone("", "search_trends", null));
                    String values = (String) lt.get("keyword");
                    String[] items = values.split(",");
                    for (int i = 0; i < items.length; i++) {
                        String name = items[i].trim();
                        keywords.add(Ringtone.newRingtone("", name, ""));
                    }
                }
            }
        } catch (Exception e) {
            Utils.LOG(e, "getKeywords", "Exception: " + URLBuilder.getInstance().keywords());
        }
        // The defaults are not cached, so while keywords stays empty each call refetches.
        if (isGetFromDefault(keywords)) {
            return DefaultRingtoneLoader.loadDefaultKeywords(MainApplication.getInstance().getApplicationContext());
        }
        return keywords;
    }

    public static List<App> getMoreApps() {
        List<App> lst = new ArrayList<>();
        String source;
        try {
            source = getSource(URLBuilder.getInstance().moreApps());
            if (source != null && source.length() > 0) {
                ObjectJson<App> data = new Gson().fromJson(source, ObjectJson.getType(App.class));
                lst.addAll(data.getData());
            }
        } catch (Exception e) {
            Utils.LOG(e, "getMoreApps", "Exception: " + URLBuilder.getInstance().moreApps().url());
        }
        return lst;
    }

    /**
     * Returns the milliseconds from before the connection opens until the body has been read and
     * logged, or -1 if anything throws; c is disconnected in finally on both paths.
     */
    public static long timeToGetFile(String url) {
        HttpURLConnection c = null;
        try {
            long timeStart = System.currentTimeMillis();

            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setReadTimeout(1000);
            c.setConnectTimeout(2000);
            c.connect();

            InputStream input = u.openStream();
            Utils.LOG(url + " status: " + Utils.getString(input));

            long timeStop = System.currentTimeMillis();
            return timeStop - timeStart;
        } catch (Exception ex) {
            Utils.LOG(ex, "timeToGetFile");
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return -1;
    }


    public static void sendFeedback(String feedback) {
        // The response is ignored and errors are only logged, after the single retry in
        // getSourceNonCache.
        getSourceNonCache(URLBuilder.getInstance().feedback(urlEncoder(feedback)), false);
    }

    public static OriginStorage getOriginStorage() {
        try {
            // Calls sendGetServer directly; it returns null on a blank body or any failure, so
            // callers must check for null.
            String source = HttpRequest.sendGetServer(URLBuilder.getInstance().originStorage(), false);
            if (source != null && source.length() > 0) {
                return new Gson().fromJson(source, OriginStorage.getType());
            }
        } catch (Exception e) {
            Utils.LOG(e, "getOriginStorage");
        }
        return null;
    }

    public static synchronized void clearCache() {
        // These are empty lists rather than null, but isEmptyList treats both as unloaded, so the
        // next memoized call refetches.
        keywords = new ArrayList<>();
        ringtoneTopDown = new ArrayList<>();
        ringtoneTopNew = new ArrayList<>();
    }

    private static boolean isEmptyList(List os) {
        return os == null || os.isEmpty();
    }

    private static boolean isGetFromDefault(List os) {
        // Defaults apply only when the list is empty and the preference reports an active server;
        // otherwise the empty result is passed on.
        return isEmptyList(os) && RingPreferences.getInstance().isActiveServer();
    }

    private static List<Ringtone> makeClone(List<Ringtone> source) {
        return new ArrayList<>(source);
    }
}
