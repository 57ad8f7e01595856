/*
 * Checks how MainActivity answers requests that come from the page or from outside. File inputs
 * with an image type are expected to become a chooser offering the gallery and the camera, and
 * other inputs a plain content picker. Camera permission requests from the page are also covered,
 * as are app links delivered by intent. The tests call the activity's WebChromeClient directly
 * with hand-built FileChooserParams, ValueCallback and PermissionRequest objects that record how
 * they were answered, then answer the activities the app started through Robolectric's
 * receiveResult. The last test feeds sanitizeRelativeDeepLink a list of accepted and rejected
 * links.
 */
package id.velvedor.nusago;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowCookies.class)
public class WebRequestsTest {

    /** What an input element hands the chrome client. */
    private static FileChooserParams input(String accept, int mode) {
        // The params report a single accept type and never ask for capture; createIntent returns a
        // GET_CONTENT intent typed with that same value.
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] { accept }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /** The page's answer slot: holds what the app gives back, or "unanswered". */
    private static class Answer implements ValueCallback<Uri[]> {
        /**
         * The sentinel string tells a callback that was never called apart from one answered with
         * null, which the tests expect for cancelled or replaced pickers.
         */
        Object value = "unanswered";

        @Override
        public void onReceiveValue(Uri[] uris) {
            value = uris;
        }
    }

    /** A page's request for a device resource, remembering how it was answered. */
    private static class PageRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * granted stays null and denied stays false until the chrome client answers.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private static WebChromeClient chromeClient(MainActivity activity) {
        return shadowOf(TestDevice.webView(activity)).getWebChromeClient();
    }

    @Test
    public void imageInputOpensGalleryAndCameraAndGetsThePickBack() {
        // Camera permission is already held here, so the first chooser is expected to carry a
        // camera intent straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = TestDevice.launch().get();
        WebView webView = TestDevice.webView(activity);
        ShadowActivity shadow = shadowOf(activity);

        Answer first = new Answer();
        // An image type in multiple mode must produce a chooser that wraps a gallery intent
        // allowing several picks.
        chromeClient(activity).onShowFileChooser(webView, first, input("image/*", FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera is the first initial intent and must write its photo to a content URI under
        // the app's FileProvider authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://id.velvedor.nusago.fileprovider", photo.getScheme() + "://" + photo.getAuthority());

        Answer second = new Answer();
        // Opening a second chooser while the first is still pending must answer the first with
        // null; the .png accept type still counts as an image, so a camera intent is offered.
        chromeClient(activity).onShowFileChooser(webView, second, input(".png", FileChooserParams.MODE_OPEN));
        assertNull(first.value);
        Intent secondChooser = shadow.getNextStartedActivityForResult().intent;
        Uri secondPhoto = ((Intent) secondChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An OK result with no data means the camera was used, so the answer is the photo URI
        // prepared for that chooser.
        shadow.receiveResult(secondChooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { secondPhoto }, (Uri[]) second.value);

        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        Intent picked = new Intent();
        // Several picks arrive as ClipData and must be answered in their original order.
        picked.setClipData(new ClipData("fotos", new String[] { "image/*" }, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        Answer several = pick(activity, picked, Activity.RESULT_OK);
        assertArrayEquals(new Uri[] { a, b }, (Uri[]) several.value);
        // A single pick arrives as the intent data, and a cancelled result is answered with null
        // even when data is present.
        assertArrayEquals(new Uri[] { a }, (Uri[]) pick(activity, new Intent().setData(a), Activity.RESULT_OK).value);
        assertNull(pick(activity, new Intent().setData(a), Activity.RESULT_CANCELED).value);

        // A non-image type gets the input's own GET_CONTENT intent, with no chooser around it.
        chromeClient(activity).onShowFileChooser(webView, new Answer(), input("application/pdf", FileChooserParams.MODE_OPEN));
        Intent other = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, other.getAction());
        assertEquals("application/pdf", other.getType());
    }

    /**
     * Opens a single-image chooser and answers it at once with the given result, returning the
     * callback so the caller can inspect it.
     */
    private static Answer pick(MainActivity activity, Intent result, int resultCode) {
        Answer answer = new Answer();
        chromeClient(activity).onShowFileChooser(TestDevice.webView(activity), answer, input("image/*", FileChooserParams.MODE_OPEN));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, result);
        return answer;
    }

    @Test
    public void pageGetsTheCameraOnlyFromTheAppAndOnlyTheCamera() {
        MainActivity activity = TestDevice.launch().get();
        WebChromeClient client = chromeClient(activity);
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

        // A page from a foreign origin is denied without any system prompt.
        PageRequest stranger = new PageRequest("https://evil.example", video);
        client.onPermissionRequest(stranger);
        assertTrue(stranger.denied);

        PageRequest older = new PageRequest("https://app.velvedor.id", video);
        client.onPermissionRequest(older);
        // A second request arriving while the first still awaits the system dialog replaces it,
        // and the older one is denied; another velvedor.id subdomain is accepted as the app.
        PageRequest newer = new PageRequest("https://kasir.velvedor.id", video, audio);
        client.onPermissionRequest(newer);
        assertTrue(older.denied);
        answerCameraDialog(activity, PackageManager.PERMISSION_GRANTED);
        // Audio was also asked for, but only video capture is granted.
        assertArrayEquals(new String[] { video }, newer.granted);

        PageRequest refused = new PageRequest("https://app.velvedor.id", video);
        client.onPermissionRequest(refused);
        // Refusing the system dialog denies the page's request.
        answerCameraDialog(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);

        // Once the app holds the camera permission, no dialog is started and video is granted at
        // once, whatever order the resources came in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest held = new PageRequest("https://app.velvedor.id", audio, video);
        client.onPermissionRequest(held);
        assertArrayEquals(new String[] { video }, held.granted);
        // A request without video capture is denied outright.
        PageRequest micOnly = new PageRequest("https://app.velvedor.id", audio);
        client.onPermissionRequest(micOnly);
        assertTrue(micOnly.denied);
    }

    /** The user's answer to the system dialog, delivered as Android delivers it. */
    private static void answerCameraDialog(MainActivity activity, int result) {
        // The dialog must have been started asking only for CAMERA, and its result is fed back in
        // that same form.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
            dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.CAMERA })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
    }

    @Test
    public void appLinksOpenTheirPageOnce() {
        // A browsable VIEW intent makes the manifest's intent filter decide which activity
        // resolves it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.velvedor.id/orders/7?tab=new"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        // singleTask means later links reach the running activity through onNewIntent rather than
        // a new instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, resolved.activityInfo.launchMode);

        ActivityController<MainActivity> controller = TestDevice.launch(link);
        assertEquals("https://app.velvedor.id/orders/7?tab=new", lastLoaded(controller.get()));

        // A relative path in the link extra is joined to the app origin; the looper is idled so
        // any load posted to the main thread runs before the check.
        controller.newIntent(new Intent().putExtra("link", "/chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.velvedor.id/chat", lastLoaded(controller.get()));

        TestDevice.webView(controller.get()).loadUrl("https://app.velvedor.id/home");
        // Re-delivering the launch intent must not reopen its page, and a url extra pointing off
        // the app is ignored, so the page stays on /home.
        controller.newIntent(controller.get().getIntent());
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.velvedor.id/home", lastLoaded(controller.get()));
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf(TestDevice.webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void onlyLinksThatStayOnTheAppAreKept() {
        // Surrounding spaces are trimmed and the host matches regardless of case; an absolute app
        // URL is reduced to path, query and fragment, and a bare origin becomes /.
        assertEquals("/orders/7?tab=new#top", MainActivity.sanitizeRelativeDeepLink(" https://APP.velvedor.id/orders/7?tab=new#top "));
        assertEquals("/", MainActivity.sanitizeRelativeDeepLink("https://app.velvedor.id"));
        // Rejected inputs include null, blank, a lookalike host, a non-default port, user info,
        // plain http, protocol-relative, no leading slash, a javascript scheme anywhere, a
        // backslash, a newline and other schemes.
        String[] unsafe = {
            null, " ", "https://app.velvedor.id.evil.example/x", "https://app.velvedor.id:8443/x",
            "https://user@app.velvedor.id/x", "http://app.velvedor.id/x", "//evil.example/x", "chat",
            "/x?u=javascript:alert(1)", "JavaScript:alert(1)", "/a\\b", "/a\nb", "intent://x",
        };
        for (String link : unsafe) {
            // The link itself is the assertion message, so a failure names the input that got
            // through.
            assertNull(link, MainActivity.sanitizeRelativeDeepLink(link));
        }
    }
}
