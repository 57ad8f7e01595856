/*
 * Prepares the simulated device the tests launch MainActivity on, and records what the app does
 * with cookies. launch first replaces the shared cookies field with a new store. It then sets the
 * current WebView package and builds the activity through its full setup lifecycle. ShadowCookies,
 * named in each test class's Config, makes CookieManager.getInstance hand out that store, so tests
 * can read back third-party settings and flush counts.
 */
package id.velvedor.nusago;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The device the tests run the app on: its WebView package and a cookie store that remembers all it is told. */
final class TestDevice {

    /**
     * Shared between launch and ShadowCookies; it is null until the first launch, so getInstance
     * returns null before then.
     */
    static Cookies cookies;

    private TestDevice() {}

    /** Starts MainActivity as the launcher does, on a device with a WebView that Capacitor accepts. */
    static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // A new store per launch keeps cookies and flush counts from leaking between tests.
        cookies = new Cookies();
        // The package is set before the activity is built because the bridge starts during setup.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A null intent lets buildActivity use its default launch intent; setup runs the activity
        // through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static class Cookies extends RoboCookieManager {
        /**
         * Third-party acceptance is remembered per WebView instance, so a setting on one WebView
         * says nothing about another.
         */
        final Set<WebView> thirdPartyAccepted = new HashSet<>();
        int flushes;

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            if (accept) {
                thirdPartyAccepted.add(webView);
            } else {
                thirdPartyAccepted.remove(webView);
            }
        }

        @Override
        public boolean acceptThirdPartyCookies(WebView webView) {
            return thirdPartyAccepted.contains(webView);
        }

        @Override
        public void flush() {
            // Only the count changes; nothing is written to storage.
            flushes++;
        }
    }

    /**
     * Replaces the static CookieManager.getInstance in every test class that lists this shadow in
     * its Config.
     */
    @Implements(CookieManager.class)
    public static class ShadowCookies {
        @Implementation
        protected static CookieManager getInstance() {
            return cookies;
        }
    }
}
