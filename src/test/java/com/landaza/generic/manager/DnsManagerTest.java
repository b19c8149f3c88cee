/*
 * Runs DnsManager against a small DNS server on loopback and checks what its callbacks receive.
 * setUp starts that server on a free port in a daemon thread and points dnsjava's default resolver
 * at it through dns.server. tearDown closes the server's socket, which ends the thread. AsyncTask
 * work runs inline, so each idle of the main looper delivers the callbacks queued so far, in
 * order.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both outcomes land here in arrival order: URLs as they are, and errors as the code, a space,
     * then the message.
     */
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            answers.add(code + " " + message);
        }
    };
    private ServerSocket server;
    /**
     * Only the responder thread counts queries here. JUnit makes a new instance for each test, so
     * each test's first query gets the empty answer.
     */
    private int queries;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes any free port, and binding to loopback keeps the server off other
        // interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(this::respond);
        responder.setDaemon(true);
        responder.start();
        System.setProperty("dns.server", "127.0.0.1:" + server.getLocalPort());
        // ResolverConfig caches its settings, so it must read them again for the new dns.server to
        // take effect.
        ResolverConfig.refresh();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    // A DNS server over TCP that holds the TXT records of config-records.example;
    // its first answer has none, so that the lookup must retry; helpUrl's value isn't an https URL
    private void respond() {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // DNS over TCP sends each message after a two-byte length, which is read
                    // first.
                    byte[] query = new byte[in.readUnsignedShort()];
                    in.readFully(query);
                    Message request = new Message(query);
                    // The reply keeps the query's ID and echoes its question so the resolver
                    // accepts it; the QR flag marks it as a response.
                    Message response = new Message(request.getHeader().getID());
                    response.getHeader().setFlag(Flags.QR);
                    response.addRecord(request.getQuestion(), Section.QUESTION);
                    // Each TXT string is key|value, with a TTL of 60 seconds.
                    for (String record : queries++ == 0 ? new String[0] : new String[]{"serverUrl|https://dns.example/api", "supportUrl|https://dns.example/support", "helpUrl|http://dns.example/help"}) {
                        response.addRecord(new TXTRecord(request.getQuestion().getName(), DClass.IN, 60, record), Section.ANSWER);
                    }
                    byte[] wire = response.toWire();
                    out.writeShort(wire.length);
                    out.write(wire);
                }
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    @Test
    public void answersDefaultThenDnsUrls() {
        // The first query gets the empty answer, which leaves this first serverUrl request with
        // the built-in default, as the expected list shows. supportUrl, asked next, already gets
        // its record.
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        DnsManager.getInstance().findUrlFromDns(context, "supportUrl", callback);
        shadowOf(Looper.getMainLooper()).idle();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        // No record holds MY_ACCOUNT_URL, yet the expected answer is a client-site page, not an
        // error.
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.MY_ACCOUNT_URL, callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("https://www.client-site.example/", "https://dns.example/support", "https://dns.example/api", "https://www.client-site.example/page.php?id=-200"), answers);
    }

    @Test
    public void reportsKeyWithoutUrl() {
        DnsManager.getInstance().findUrlFromDns(context, "helpUrl", callback);
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, the same request fails with -1 instead of -2.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DnsManager.getInstance().findUrlFromDns(context, "helpUrl", callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("-2 No URL for helpUrl in the DNS records of config-records.example", "-1 No internet connection"), answers);
    }
}
