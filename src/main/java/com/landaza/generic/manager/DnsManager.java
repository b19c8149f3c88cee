/*
 * Resolves named configuration URLs by answering from an in-memory map seeded with built-in https
 * defaults, while refreshing that map from DNS TXT records fetched in the background. A caller
 * gets the singleton and calls findUrlFromDns with a key. A cached value is delivered at once,
 * while a background task queries DNS, parses each "key|value" record into a map and hands it back
 * on the main thread to a callback that merges it into the shared map. Each request answers its
 * callback at most once: with the cached value, a freshly resolved URL, or an error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Number of extra lookup attempts after the first, so lookupForTXT makes up to 11 queries when
     * each one returns nothing.
     */
    private static final int retryCount = 10;

    /**
     * Shared by all requests and keyed by the constants above; entries are only added or
     * overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();
    private static DnsManager instance;

    private DnsManager() {
    }

    /**
     * Lazy creation without synchronization; defaults are loaded only on the first call, and since
     * the constructor is private every findUrlFromDns call comes after it.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Answers from the cache immediately when a value is present, yet still starts a DNS refresh
     * whose results update the cache for later calls without calling back a second time.
     */
    public void findUrlFromDns(Context context, String urlKey, GetUrlCallback callback) {
        Boolean finalCompletionCalled = false;
        if (cache.get(urlKey) != null) {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Effectively final copy so the anonymous callback can see whether the caller was already
        // answered.
        final Boolean finalCompletionCalledForRefresh = finalCompletionCalled;
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dns) {
                // A missing key, or a record with nothing after the separator, counts as not
                // found; the whole fetched map is then discarded and not merged into the cache.
                if (!dns.containsKey(urlKey) || TextUtils.isEmpty(dns.get(urlKey))) {
                    if (!finalCompletionCalledForRefresh) {

                        // Error code -2 means the device is connected but no usable record exists;
                        // -1 means there is no network.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config-records.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }

                    return;
                }
                // The entire fetched map is merged, so other keys are refreshed as well.
                updateCache(dns);
                if (!finalCompletionCalledForRefresh) {
                    callback.onUrlFound(dns.get(urlKey));
                }
            }
        };
        DnsSpotifyAsyncTask asyncTask = new DnsSpotifyAsyncTask(refreshDnsCallback);
        asyncTask.execute(new Pair<Context, String>(context, "config-records.example"));
    }


    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultUrls = new HashMap<>();
        defaultUrls.put(ACCOUNT_CREATION_URL, "https://www.client-site.example/login_site.php#creation?webViewMode=1");
        defaultUrls.put(SERVER_API_URL, "https://www.client-site.example/gestion/api/v1");
        defaultUrls.put(SERVER_URL, "https://www.client-site.example/");
        defaultUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.client-site.example/gestion/api/v1.1");
        defaultUrls.put(FORGET_PASSWORD_URL, "https://www.client-site.example/oublie_login.php?webViewMode=1");
        defaultUrls.put(MEY_CLUB_URL, "https://www.client-site.example/meyclub_autoconnect.php");
        defaultUrls.put(MY_ACCOUNT_URL, "https://www.client-site.example/page.php?id=-200");
        updateCache(defaultUrls);
    }

    /**
     * putAll overwrites existing keys, so DNS values replace the defaults.
     */
    private static void updateCache(Map<String, String> dns) {
        cache.putAll(dns);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            this.mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            String lookup = pairs[0].second;
            if (lookup == null)
                return new HashMap<>();
            List<String> spotifyDns = lookupForTXT(pairs[0].first, lookup, retryCount);

            // A null result, from a query that is too short, becomes an empty map, which the
            // callback treats as missing.
            if (spotifyDns == null)
                return new HashMap<>();

            Map<String, String> dnsValues = new HashMap<>();

            // Each TXT record is expected as "key|value"
            for (String record : spotifyDns) {
                String cleanedRecord = record.replace("\"", "");
                String[] splitedRecord = cleanedRecord.split("\\|");
                if (splitedRecord.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                    continue;
                }
                // A bare key is kept with an empty value, which findUrlFromDns treats as missing.
                if (splitedRecord.length < 2) {
                    dnsValues.put(splitedRecord[0], "");
                    continue;
                }
                Uri url = Uri.parse(splitedRecord[1]);
                // Values whose scheme is not https (case-insensitive), or that lack a host, are
                // dropped, so their key stays absent.
                if (!"https".equalsIgnoreCase(url.getScheme()) || TextUtils.isEmpty(url.getHost())) {
                    Log.e("DNS", "Record value is not an https URL : " + record);
                    continue;
                }
                dnsValues.put(splitedRecord[0], splitedRecord[1]);
            }
            return dnsValues;
        }

        @Override
        protected void onPostExecute(Map<String, String> strings) {
            super.onPostExecute(strings);
            mRefreshDnsCallback.onRefreshFinished(strings);
        }

        /**
         * Each empty result recurses with retryCount minus one, so starting at 10 gives up to 11
         * attempts. Returns null only for a query of three characters or fewer; otherwise it
         * returns the collected record strings, possibly an empty list.
         */
        private List<String> lookupForTXT(Context context, String query, int retryCount) {
            Lookup lookup;

            Log.i("DNS", "performLookup for " + query);

            List<String> spotifyDns = new ArrayList<>();
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            // A fresh resolver cache is used for each attempt and cleared afterward, so a retry
            // never reuses an earlier answer.
            Cache cache = new Cache();

            try {
                lookup = new Lookup(query, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Sends queries over TCP instead of UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);

                // run() returns null when the lookup fails, which leaves the list empty and leads
                // to a retry.
                Record records[] = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        spotifyDns.add(record.rdataToString());
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uho) {
                Log.i("DNS", "Resolver not found: " + uho.toString());
            } catch (Exception ex) {
                Log.i("DNS", "UnknownException: " + ex.getMessage());
            }
            cache.clearCache();

            // Retry until records are found or the attempts run out
            if (spotifyDns.isEmpty() && retryCount > 0)
                return lookupForTXT(context, query, retryCount - 1);
            else
                return spotifyDns;
        }
    }
}
