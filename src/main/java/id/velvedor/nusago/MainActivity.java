/*
 * Hosts the app's Capacitor bridge WebView and wires it to native Android features: cookies and
 * cache mode, file downloads through DownloadManager, an image chooser with an optional camera
 * capture, camera permission for web pages, notification channels and deep links. The pending*
 * fields carry one in-flight file chooser and one in-flight camera permission request from the
 * WebChromeClient callback that starts it to the ActivityResultLauncher callback that answers it.
 * Each launcher callback reads and clears those fields before it answers. Incoming intents, at
 * launch or later through onNewIntent, are reduced by sanitizeRelativeDeepLink to a path under
 * APP_ORIGIN and then loaded into the WebView.
 */
package id.velvedor.nusago;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Both launchers are created in field initializers, so they are registered during construction,
 * before the activity is started, which registerForActivityResult requires.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Base prepended to every sanitized deep link. The scheme and host must stay consistent with
     * APP_HOST, because the validation re-parses APP_ORIGIN plus the path and compares the host to
     * APP_HOST.
     */
    private static final String APP_ORIGIN = "https://app.velvedor.id";
    private static final String APP_HOST = "app.velvedor.id";

    /**
     * Set when the custom image chooser opens and cleared when its result arrives. A non-null
     * value means the WebView is still waiting for an answer.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * content URI of the temp camera file for the open chooser, or null when no camera option was
     * offered. The result callback either returns it as the pick or deletes the file.
     */
    private Uri pendingCameraPhotoUri;
    /**
     * The web camera request waiting on the system permission dialog. A newer request replaces it,
     * and the older one is denied first.
     */
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * Resources to grant when the dialog returns. Only RESOURCE_VIDEO_CAPTURE ends up here.
     */
    private String[] pendingWebPermissionResources;
    /**
     * Shared flag for the pending request. Both the replacement path and the launcher callback
     * claim it with compareAndSet(false, true), so whichever comes first is the only one to call
     * grant or deny.
     */
    private AtomicBoolean pendingPermissionHandled;

    private final ActivityResultLauncher<Intent> fileChooserLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The fields are captured and cleared before any answer, so a chooser opened later
            // starts from empty state even if this callback returns early.
            ValueCallback<Uri[]> callback = pendingFileCallback;
            Uri cameraUri = pendingCameraPhotoUri;
            pendingFileCallback = null;
            pendingCameraPhotoUri = null;

            // No callback means nothing is waiting, for example because a newer chooser already
            // answered the older one with null.
            if (callback == null) {
                return;
            }

            // A cancelled or failed pick answers null, and the unused camera temp file is deleted.
            if (result.getResultCode() != RESULT_OK) {
                if (cameraUri != null) getContentResolver().delete(cameraUri, null, null);
                callback.onReceiveValue(null);
                return;
            }

            Intent data = result.getData();
            // Multiple selection arrives as ClipData. The camera file is kept only if its URI is
            // among the picks. For example, two gallery images plus an unused camera URI gives an
            // array of two, and the camera file is deleted.
            if (data != null && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                Uri[] uris = new Uri[clipData.getItemCount()];
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    uris[index] = clipData.getItemAt(index).getUri();
                }
                if (cameraUri != null && !Arrays.asList(uris).contains(cameraUri)) getContentResolver().delete(cameraUri, null, null);
                callback.onReceiveValue(uris);
                return;
            }

            // A single pick arrives as the intent's data URI. The temp photo is deleted unless it
            // is that same URI.
            if (data != null && data.getData() != null) {
                if (cameraUri != null && !cameraUri.equals(data.getData())) getContentResolver().delete(cameraUri, null, null);
                callback.onReceiveValue(new Uri[] { data.getData() });
                return;
            }

            // A camera capture that wrote to EXTRA_OUTPUT can return RESULT_OK with no data, so
            // the pre-created photo URI is returned as the pick.
            if (cameraUri != null) {
                callback.onReceiveValue(new Uri[] { cameraUri });
                return;
            }

            // RESULT_OK with neither data nor a camera file is treated like a cancel.
            callback.onReceiveValue(null);
        });

    private final ActivityResultLauncher<String[]> webPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            // The pending request is captured and cleared first, so the next onPermissionRequest
            // sees no dialog open and launches its own.
            PermissionRequest request = pendingWebPermissionRequest;
            String[] resources = pendingWebPermissionResources;
            AtomicBoolean handled = pendingPermissionHandled;
            pendingWebPermissionRequest = null;
            pendingWebPermissionResources = null;
            pendingPermissionHandled = null;

            // The request is skipped if the replacement path already claimed it, so each
            // PermissionRequest gets at most one grant or deny.
            if (request == null || handled == null || !handled.compareAndSet(false, true)) {
                return;
            }

            // Access is granted only when the map is non-empty and every entry is TRUE. An empty
            // result, which a dismissed or overlapping launch can produce, denies the request.
            boolean granted = !grants.isEmpty();
            for (Boolean value : grants.values()) {
                if (!Boolean.TRUE.equals(value)) {
                    granted = false;
                    break;
                }
            }

            try {
                if (granted && resources != null && resources.length > 0) {
                    request.grant(resources);
                } else {
                    request.deny();
                }
            } catch (IllegalStateException ignored) {
                // The request is no longer valid.
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates the bridge, so the plugin is known when
        // the bridge is built.
        registerPlugin(NusaNativePlugin.class);
        super.onCreate(savedInstanceState);

        // Inisialisasi saluran notifikasi audio chime asli untuk Android OS (Android 8.0+)
        createNotificationChannels();

        // Back first walks the WebView's own history. Only when it has none is the press passed
        // on.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback disables itself so the dispatcher's onBackPressed falls through
                    // to the next handler (by default, finishing the activity). It is re-enabled
                    // so later presses reach the WebView again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Everything below needs the bridge's WebView. If it is absent, only the deep link step
        // still runs, and that step also does nothing without a WebView.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            WebSettings settings = webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // The cache is used first only when there is no internet-capable network. onResume
            // repeats this check, because connectivity can change while the app is in the
            // background.
            settings.setCacheMode(isNetworkConnected() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);

            // Integrasi Unduhan Lampiran / Kuitansi (File Downloads)
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                // Only https download URLs are handled. Other schemes, such as blob: or data:, are
                // ignored silently.
                if (url == null || !url.startsWith("https://")) {
                    return;
                }
                try {
                    Uri downloadUri = Uri.parse(url);
                    String downloadHost = downloadUri.getHost();
                    // Only velvedor.id and its subdomains receive the WebView session cookie.
                    // Downloads from other hosts are fetched without it.
                    boolean isNusaAppDownload = downloadHost != null &&
                        (downloadHost.equalsIgnoreCase("velvedor.id") || 
                         downloadHost.toLowerCase().endsWith(".velvedor.id"));
                    // The file name comes from Content-Disposition, the URL and the MIME type. It
                    // serves as the notification title, the toast text and the name under the
                    // public Downloads directory.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setMimeType(mimeType);
                    
                    // Lampirkan Cookie Session WebView agar file tersembunyi bisa diunduh tanpa logout
                    if (isNusaAppDownload) {
                        String cookies = CookieManager.getInstance().getCookie(url);
                        if (cookies != null) {
                            request.addRequestHeader("Cookie", cookies);
                        }
                    }
                    // The WebView's user agent is forwarded, so the server sees the same client as
                    // for page requests.
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setTitle(fileName);
                    request.setDescription("Mengunduh berkas NusaGO...");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // The toast appears only when the download was actually enqueued.
                    if (dm != null) {
                        dm.enqueue(request);
                        Toast.makeText(this, "Mengunduh " + fileName + "...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception downloadEx) {
                    Toast.makeText(this, "Gagal mengunduh berkas", Toast.LENGTH_SHORT).show();
                }
            });

            // Integrasi Pemilihan Foto Kasir NusaPOS dari Native Gallery/Camera
            webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
                ) {
                    // Without accept types, the chooser falls back to the bridge's own chooser.
                    if (fileChooserParams == null || fileChooserParams.getAcceptTypes() == null) {
                        return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
                    }

                    boolean imageOnly = false;
                    for (String type : fileChooserParams.getAcceptTypes()) {
                        if (type != null && (type.contains("image") || type.contains(".jpg") || type.contains(".jpeg") || type.contains(".png") || type.contains(".webp"))) {
                            imageOnly = true;
                            break;
                        }
                    }
                    
                    if (!imageOnly) {
                        return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
                    }

                    // An earlier callback that was never answered gets null first, because WebView
                    // expects every file chooser callback to be answered.
                    if (pendingFileCallback != null) {
                        pendingFileCallback.onReceiveValue(null);
                    }
                    pendingFileCallback = filePathCallback;
                    // Reset so a URI from an earlier chooser cannot be mistaken for this one's
                    // photo. It is set again only if a temp file is created.
                    pendingCameraPhotoUri = null;

                    Intent chooserIntent;
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");
                    if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    List<Intent> intentList = new ArrayList<>();
                    
                    // Tambahkan opsi kamera hanya jika izin kamera sudah diberikan
                    boolean hasCamera = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (hasCamera) {
                        try {
                            File capturePath = new File(getCacheDir(), "camera_uploads");
                            if (!capturePath.exists()) capturePath.mkdirs();
                            // Each photo gets a new temp file under cache/camera_uploads; an unused
                            // one is deleted when the chooser returns. The authority must match a
                            // FileProvider declared as "<package>.fileprovider".
                            File photoFile = File.createTempFile("nusago_", ".jpg", capturePath);
                            // The write grant flag below lets the camera app write into this
                            // cache-backed content URI.
                            Uri photoUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photoFile);
                            pendingCameraPhotoUri = photoUri;
                            
                            Intent capturePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            capturePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            capturePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intentList.add(capturePhotoIntent);
                        } catch (Exception camEx) {
                            // Abaikan failure
                        }
                    }

                    // The gallery intent is the chooser's main target. The camera capture is
                    // offered through EXTRA_INITIAL_INTENTS.
                    chooserIntent = Intent.createChooser(contentSelectionIntent, "Pilih Sumber Foto");
                    if (!intentList.isEmpty()) {
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));
                    }

                    try {
                        fileChooserLauncher.launch(chooserIntent);
                    } catch (SecurityException secEx) {
                        // Jika peluncuran ditolak, buka galeri saja tanpa opsi kamera
                        pendingCameraPhotoUri = null;
                        fileChooserLauncher.launch(Intent.createChooser(contentSelectionIntent, "Pilih Foto dari Galeri"));
                    }
                    // Returning true tells WebView that this code now owns filePathCallback and
                    // will answer it, through fileChooserLauncher or the replacement null.
                    return true;
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // A null origin leaves both scheme and host null, so the origin check fails
                    // and the request is denied.
                    Uri originUri = request.getOrigin();
                    String originScheme = originUri == null ? null : originUri.getScheme();
                    String originHost = originUri == null ? null : originUri.getHost();
                    // Only https origins on app.velvedor.id or a subdomain may use the camera. For
                    // example, "x.velvedor.id" passes but "xnusaos.id" does not, because of the
                    // leading dot.
                    boolean isNusaOrigin = "https".equalsIgnoreCase(originScheme) &&
                        originHost != null &&
                        (APP_HOST.equalsIgnoreCase(originHost) || originHost.toLowerCase(Locale.US).endsWith(".velvedor.id"));
                    if (!isNusaOrigin) {
                        try {
                            request.deny();
                        } catch (IllegalStateException ignored) {
                            // The request is no longer valid.
                        }
                        return;
                    }

                    List<String> systemPermissions = new ArrayList<>();
                    List<String> webResources = new ArrayList<>();
                    // Only RESOURCE_VIDEO_CAPTURE is kept. For example, a request for audio and
                    // video capture can at most be granted video, and an audio-only request is
                    // denied below.
                    for (String resource : request.getResources()) {
                        if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                            continue;
                        }

                        webResources.add(resource);
                        String systemPermission = Manifest.permission.CAMERA;
                        // The system CAMERA permission is requested only when it is not already
                        // held. An empty list therefore means it can be granted right away.
                        if (ContextCompat.checkSelfPermission(MainActivity.this, systemPermission) !=
                            PackageManager.PERMISSION_GRANTED) {
                            systemPermissions.add(systemPermission);
                        }
                    }

                    if (webResources.isEmpty()) {
                        try {
                            request.deny();
                        } catch (IllegalStateException ignored) {
                            // The request is no longer valid.
                        }
                        return;
                    }

                    if (systemPermissions.isEmpty()) {
                        try {
                            request.grant(webResources.toArray(new String[0]));
                        } catch (IllegalStateException ignored) {
                            // The request is no longer valid.
                        }
                        return;
                    }

                    // A newer camera request replaces a pending one. The older request is denied
                    // first, and only if the launcher result has not already claimed it. Android
                    // shows one permission dialog at a time and answers a second launch at once
                    // with nothing, so the dialog already open answers the newer request.
                    boolean dialogOpen = pendingWebPermissionRequest != null;
                    if (pendingWebPermissionRequest != null && pendingPermissionHandled != null &&
                        pendingPermissionHandled.compareAndSet(false, true)) {
                        try {
                            pendingWebPermissionRequest.deny();
                        } catch (IllegalStateException ignored) {
                            // The older request is no longer valid.
                        }
                    }

                    // The newer request is recorded with a fresh flag even when no dialog is
                    // launched. The open dialog's result is then applied to this request.
                    pendingWebPermissionRequest = request;
                    pendingWebPermissionResources = webResources.toArray(new String[0]);
                    pendingPermissionHandled = new AtomicBoolean(false);
                    if (!dialogOpen) {
                        webPermissionLauncher.launch(systemPermissions.toArray(new String[0]));
                    }
                }
            });
        }

        handleIncomingDeepLink(getIntent());
    }

    /**
     * Mendaftarkan Channel Notifikasi Asli di level Sistem Operasi Android 8.0+.
     */
    private void createNotificationChannels() {
        // Notification channels exist only on API 26 and up. Older versions skip all of this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }

            String packageName = getPackageName();
            // An android.resource URI with the package name and raw resource id, so the channel
            // plays the bundled sound.
            Uri customSoundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.velvedor_notif);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

            // Hapus kanal versi lama sebelum membuat kanal v2
            notificationManager.deleteNotificationChannel("velvedor_orders");
            notificationManager.deleteNotificationChannel("velvedor_finance");
            notificationManager.deleteNotificationChannel("velvedor_default");

            // 1. Orders Channel (Shop / POS orders)
            String ordersName = "Pesanan Baru (Shop & POS)";
            String ordersDesc = "Notifikasi pesanan masuk dari NusaSHOP dan kasir NusaPOS.";
            createHighPriorityChannel(notificationManager, "velvedor_orders_v2", ordersName, ordersDesc, customSoundUri, audioAttributes);

            // 2. Finance Channel (Payment / Invoice Verification)
            String financeName = "Verifikasi Bayar & Invoice";
            String financeDesc = "Notifikasi verifikasi bukti bayar dan pembayaran invoice.";
            createHighPriorityChannel(notificationManager, "velvedor_finance_v2", financeName, financeDesc, customSoundUri, audioAttributes);

            // 3. AI Channel (Automation Reminders / AI Reports)
            String aiName = "Otomasi VelveDor AI";
            String aiDesc = "Notifikasi pengingat otomatis dan laporan cerdas VelveDor AI.";
            createHighPriorityChannel(notificationManager, "velvedor_ai_v2", aiName, aiDesc, customSoundUri, audioAttributes);

            // 4. Default Channel (General notifications)
            String defaultName = "Notifikasi NusaGO";
            String defaultDesc = "Notifikasi absensi, tugas, obrolan tim, dan persetujuan HR.";
            createHighPriorityChannel(notificationManager, "velvedor_default_v2", defaultName, defaultDesc, customSoundUri, audioAttributes);
        }
    }

    /**
     * IMPORTANCE_HIGH with vibration, lights and a badge. The sound is attached only when a URI is
     * given, otherwise the channel keeps the system default.
     */
    private void createHighPriorityChannel(
        NotificationManager manager,
        String id,
        String name,
        String description,
        Uri soundUri,
        AudioAttributes audioAttributes
    ) {
        // Repeats the API 26 check, so the method can also be called outside
        // createNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);
            if (soundUri != null) {
                channel.setSound(soundUri, audioAttributes);
            }
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIncomingDeepLink(intent);
    }

    /**
     * Returns a path starting with exactly one "/" (with optional query and fragment), to be
     * appended to APP_ORIGIN, or null. Example: APP_ORIGIN + "/orders/5?tab=a#top" becomes
     * "/orders/5?tab=a#top", "/tasks" stays "/tasks", and "//other.host/x" gives null.
     */
    static String sanitizeRelativeDeepLink(String rawUrl) {
        if (rawUrl == null) {
            return null;
        }

        String url = rawUrl.trim();
        if (url.isEmpty()) {
            return null;
        }

        for (int index = 0; index < url.length(); index++) {
            char current = url.charAt(index);
            // Any control character below 0x20, DEL or a backslash rejects the whole URL, not just
            // that character.
            if (current < 0x20 || current == 0x7f || current == '\\') {
                return null;
            }
        }

        String normalizedLower = url.toLowerCase(Locale.US);
        // These markers are searched anywhere in the lowercased string, not just at the start. For
        // example, "/x?next=data:y" is rejected too.
        if (normalizedLower.contains("javascript:") ||
            normalizedLower.contains("data:") ||
            normalizedLower.contains("vbscript:") ||
            normalizedLower.contains("file:") ||
            normalizedLower.contains("intent:")) {
            return null;
        }

        // Absolute https URLs are accepted only on APP_HOST with no user info and no explicit
        // port. For example, APP_HOST with ":8443" added is rejected. An accepted URL is reduced
        // to its still-encoded path, query and fragment.
        if (normalizedLower.startsWith("https://")) {
            Uri appUri = Uri.parse(url);
            if (!"https".equalsIgnoreCase(appUri.getScheme()) ||
                !APP_HOST.equalsIgnoreCase(appUri.getHost()) ||
                appUri.getUserInfo() != null ||
                appUri.getPort() != -1) {
                return null;
            }

            String encodedPath = appUri.getEncodedPath();
            // A bare origin with no path maps to "/".
            if (encodedPath == null || encodedPath.isEmpty()) {
                encodedPath = "/";
            }

            StringBuilder normalizedUrl = new StringBuilder(encodedPath);
            String encodedQuery = appUri.getEncodedQuery();
            if (encodedQuery != null && !encodedQuery.isEmpty()) {
                normalizedUrl.append('?').append(encodedQuery);
            }
            String encodedFragment = appUri.getEncodedFragment();
            if (encodedFragment != null && !encodedFragment.isEmpty()) {
                normalizedUrl.append('#').append(encodedFragment);
            }
            url = normalizedUrl.toString();
        }

        // After reduction, any value that is not root-relative is rejected. This includes relative
        // paths like "orders" and protocol-relative "//host" forms.
        if (!url.startsWith("/") || url.startsWith("//")) {
            return null;
        }

        // The candidate is appended to APP_ORIGIN and parsed again, to confirm the combined URL
        // still has APP_HOST, no user info, no port, and a path starting with "/".
        Uri validationUri = Uri.parse(APP_ORIGIN + url);
        if (!"https".equalsIgnoreCase(validationUri.getScheme()) ||
            !APP_HOST.equalsIgnoreCase(validationUri.getHost()) ||
            validationUri.getUserInfo() != null ||
            validationUri.getPort() != -1 ||
            validationUri.getPath() == null ||
            !validationUri.getPath().startsWith("/")) {
            return null;
        }

        return url;
    }

    private void handleIncomingDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        String targetUrl = null;
        // A VIEW intent's data URI is tried first. Once it is used, the data is cleared, so the
        // same intent is not loaded again if handled a second time.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            targetUrl = sanitizeRelativeDeepLink(intent.getData().toString());
            if (targetUrl != null) {
                intent.setData(null);
            }
        }

        if (targetUrl == null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Extra keys are checked in this order, and only String values count. For example, if
            // "url" holds "//host/x" and "link" holds "/tasks", "url" fails sanitizing and
            // "/tasks" is loaded. Only the key that was used is removed.
            String[] extraKeys = new String[] { "url", "actionUrl", "link", "targetUrl" };
            for (String key : extraKeys) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }

                targetUrl = sanitizeRelativeDeepLink((String) value);
                if (targetUrl != null) {
                    intent.removeExtra(key);
                    break;
                }
            }
        }

        if (targetUrl == null) {
            return;
        }

        // The sanitized value always begins with "/", so plain concatenation gives a URL on
        // APP_ORIGIN.
        final String finalTargetUrl = APP_ORIGIN + targetUrl;
        WebView view = getBridge() != null ? getBridge().getWebView() : null;
        if (view != null) {
            // Loading through post queues it on the WebView's thread after the current work,
            // including right after bridge setup in onCreate.
            view.post(() -> view.loadUrl(finalTargetUrl));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Utamakan jaringan bila tersedia; cache hanya diutamakan saat tidak ada koneksi.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.getSettings().setCacheMode(isNetworkConnected() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device is treated as online, which keeps LOAD_DEFAULT.
        if (cm == null) return true;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        // This needs only the INTERNET capability, not a validated connection. A network that
        // claims internet but cannot reach it still counts as connected.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookies are flushed to persistent storage when the activity is paused or stopped, so the
        // WebView session survives the process being killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }
}
