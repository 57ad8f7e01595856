/*
 * Checks the state a normal launch leaves MainActivity's WebView in: the NusaNative plugin
 * registered on the Capacitor bridge, the app origin loaded, first- and third-party cookies
 * accepted, DOM storage on, and media allowed to play without a user gesture.
 */
package id.velvedor.nusago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowCookies.class)
public class StartTest {

    @Test
    public void launcherStartsTheBridgeOnTheWebApp() {
        MainActivity activity = TestDevice.launch().get();
        WebView webView = TestDevice.webView(activity);

        assertNotNull(activity.getBridge().getPlugin("NusaNative"));
        assertEquals("https://app.velvedor.id", shadowOf(webView).getLastLoadedUrl());
        // acceptThirdPartyCookies reads TestDevice's per-WebView set, so this passes only if the
        // activity enabled third-party cookies on this very WebView.
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView));
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // Only the enclosing class is compared, so any nested or anonymous class declared inside
        // MainActivity passes.
        assertEquals(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
    }
}
