/*
 * A manual run rather than a check: it asserts nothing and only prints. AsyncTask work runs
 * inline, so idling the main looper after each request delivers that request's callback before the
 * next one starts.
 */
package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Asks DnsManager for each key of -Dkeys twice, as the app does, and prints the answers.
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keys are split on commas and not trimmed; without -Dkeys, only DnsManager.SERVER_URL is
        // asked.
        for (String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            // The second pass shows whether a repeated request answers differently from the first.
            for (int i = 0; i < 2; i++) {
                DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        System.out.println(key + ": " + url);
                    }

                    @Override
                    public void onError(String message, int code) {
                        System.out.println(key + ": error " + code + ": " + message);
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
