/*
 * Checks the jobs MainActivity does beyond loading the page: replacing notification channels at
 * start, handing web downloads to the system DownloadManager, sending the back button through page
 * history, and choosing the WebView cache mode from connectivity on resume. Each test starts the
 * activity with TestDevice.launch, which also installs a fresh recording cookie store, so cookies
 * and flush counts from one test do not carry into the next. Robolectric shadows of the system
 * services let each test read back what the activity sent them.
 */
package id.velvedor.nusago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The Config shadow makes CookieManager.getInstance return TestDevice.cookies, the store that each
 * launch recreates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowCookies.class)
public class ActivityJobsTest {

    @Test
    public void startReplacesOldChannelsWithFourLoudOnes() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A low-importance channel under the old id is created before launch, so the test can see
        // the activity delete it rather than merely not create it.
        manager.createNotificationChannel(new NotificationChannel("velvedor_orders", "Pesanan", NotificationManager.IMPORTANCE_LOW));

        TestDevice.launch();

        assertNull(manager.getNotificationChannel("velvedor_orders"));
        // The expected sound URI is built from the package name and the raw resource id, so it
        // matches only if the channels use that same resource.
        Uri sound = Uri.parse("android.resource://id.velvedor.nusago/" + R.raw.velvedor_notif);
        String[][] channels = {
            { "velvedor_orders_v2", "Pesanan Baru (Shop & POS)" },
            { "velvedor_finance_v2", "Verifikasi Bayar & Invoice" },
            { "velvedor_ai_v2", "Otomasi VelveDor AI" },
            { "velvedor_default_v2", "Notifikasi NusaGO" },
        };
        // Each of the four new channels must exist with its display name, high importance and the
        // app sound; a missing channel makes getNotificationChannel return null and the getName
        // call fail.
        for (String[] expected : channels) {
            NotificationChannel channel = manager.getNotificationChannel(expected[0]);
            assertEquals(expected[1], channel.getName());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertEquals(sound, channel.getSound());
        }
    }

    @Test
    public void downloadsGoToDownloadManagerWithTheSessionCookieOnlyForTheApp() {
        MainActivity activity = TestDevice.launch().get();
        // Cookies are set after launch because launch replaces TestDevice.cookies; one belongs to
        // the app origin and one to a foreign host.
        TestDevice.cookies.setCookie("https://app.velvedor.id", "session=abc");
        TestDevice.cookies.setCookie("https://files.example.com", "other=1");
        DownloadListener listener = shadowOf(TestDevice.webView(activity)).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // A Content-Disposition with a quoted filename must become both the request title and the
        // file name under Download.
        listener.onDownloadStart("https://app.velvedor.id/receipts/7", "NusaUA",
            "attachment; filename=\"kuitansi-7.pdf\"", "application/pdf", 100);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("kuitansi-7.pdf", shadowOf(request).getTitle());
        assertEquals("Mengunduh berkas NusaGO...", shadowOf(request).getDescription());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/kuitansi-7.pdf"));
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // The app's session cookie and the user agent the page reported must both travel as
        // request headers.
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "NusaUA")));
        assertEquals("Mengunduh kuitansi-7.pdf...", ShadowToast.getTextOfLatestToast());

        // A foreign https URL is still queued, as the count of two shows, but it must carry no
        // Cookie header.
        listener.onDownloadStart("https://files.example.com/a.pdf", "NusaUA", null, "application/pdf", 100);
        assertEquals(2, downloads.getRequestCount());
        for (Pair<String, String> header : shadowOf(downloads.getRequest(1)).getRequestHeaders()) {
            assertFalse(header.first.equals("Cookie"));
        }

        // A plain http URL on the app host is not queued at all, so the count stays at two.
        listener.onDownloadStart("http://app.velvedor.id/a.pdf", "NusaUA", null, "application/pdf", 100);
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        MainActivity activity = TestDevice.launch().get();
        // Two history entries leave exactly one step back available.
        shadowOf(TestDevice.webView(activity)).pushEntryToHistory("https://app.velvedor.id/");
        shadowOf(TestDevice.webView(activity)).pushEntryToHistory("https://app.velvedor.id/orders");

        // The first back press is spent on goBack and keeps the activity open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(TestDevice.webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the second press makes no further goBack call and finishes the
        // activity instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(TestDevice.webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeUsesTheCacheOnlyOfflineAndCookiesAreFlushedOnLeaving() {
        ActivityController<MainActivity> controller = TestDevice.launch();
        ConnectivityManager connectivity = controller.get().getSystemService(ConnectivityManager.class);
        WebSettings settings = TestDevice.webView(controller.get()).getSettings();

        // The current network info is kept so the online state can be restored later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The store counts flushes only from this launch on, and two must have happened by the
        // time the activity is stopped.
        controller.pause().stop();
        assertEquals(2, TestDevice.cookies.flushes);
        // With no active network, resume must switch the WebView to cache-first loading.
        controller.restart().resume();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());

        // Restoring the network and giving it the internet capability makes the device look online
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, internet);
        // The next resume must return the WebView to the default cache mode.
        controller.pause().resume();
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
    }
}
