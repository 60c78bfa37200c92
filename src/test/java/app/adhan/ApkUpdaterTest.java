/*
 * Robolectric tests that drive the updater channel through Screens against a local HTTPS server,
 * plus direct checks of PackageValidator. setUp builds one TLS context that both serves and trusts
 * a key store's certificate. It serves the test archive at two paths, one of which stalls after
 * 100 bytes until the release latch opens, and starts the server on a free port. Because
 * Robolectric reads no signers from an archive, the installed app and the archive info for both
 * update file names get the same signing info, so the signature check can pass.
 */
package app.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final String APK = "target/android/update.apk";
    private static final String UPDATER = "app.adhan/updater";

    /**
     * Holds back the stalling handler; tearDown counts it down so no server thread is left
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpsServer server;
    private String origin;
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        char[] password = "secret".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("target/android/tls.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Set as the process-wide default, so HttpsURLConnection calls made in this test trust the
        // local certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        byte[] apk = Files.readAllBytes(Paths.get(APK));
        // Port 0 lets the system pick a free port; origin is built from the one actually bound.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A cached pool gives each exchange its own thread, so a stalled response does not hold up
        // later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Paths without a context, such as /missing.apk, get a 404 from the server.
        server.createContext("/update.apk", exchange -> serve(exchange, apk, false));
        server.createContext("/slow.apk", exchange -> serve(exchange, apk, true));
        server.start();
        origin = "https://localhost:" + server.getAddress().getPort();

        screens = new Screens();
        // Robolectric reads no signers from an archive: the archive and the app get the same one.
        PackageManager pm = screens.activity.getPackageManager();
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[] {new Signature("0a0b0c")});
        shadowOf(pm).getInternalMutablePackageInfo("app.adhan").signingInfo = signers;
        PackageInfo archive = pm.getPackageArchiveInfo(APK, 0);
        archive.signingInfo = signers;
        for (String name : new String[] {"player-update.partial.apk", "player-update.apk"}) {
            shadowOf(pm).setPackageArchiveInfo(new File(updates(), name).getPath(), archive);
        }
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Declares the full length, then sends and flushes the first 100 bytes, so the client can
     * count progress before a stall; the body must be longer than 100 bytes.
     */
    private void serve(HttpExchange exchange, byte[] body, boolean stall) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, body.length);
            out.write(body, 0, 100);
            out.flush();
            if (stall) {
                release.await();
            }
            out.write(body, 100, body.length - 100);
        } catch (Exception e) {
            // The client went away.
        }
    }

    private File updates() {
        return new File(screens.activity.getCacheDir(), "updates");
    }

    private Screens.Reply start(String url, long build) {
        return screens.call(UPDATER, "start", Map.of("url", url, "origin", origin, "build", build));
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) screens.call(UPDATER, "status", null).value;
    }

    private void awaitStatus(String state) {
        Screens.until(() -> state.equals(status().get("status")), 20_000);
    }

    @Test
    public void startDownloadsAndVerifiesTheUpdate() throws Exception {
        assertEquals("success", start(origin + "/update.apk", 2).kind);
        awaitStatus("ready");
        long size = new File(APK).length();
        // withoutNulls drops null-valued entries, so this checks exactly the status, received and
        // total fields, with both sizes equal to the archive's length.
        assertEquals(Map.of("status", "ready", "received", size, "total", size), withoutNulls(status()));
        assertTrue(new File(updates(), "player-update.apk").isFile());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        start(origin + "/slow.apk", 2);
        // Waits for the first 100 bytes to be counted, so cancel arrives while the stalled
        // response is mid-body.
        Screens.until(() -> ((Long) status().get("received")) > 0, 20_000);
        assertEquals("downloading", status().get("status"));
        assertEquals("success", screens.call(UPDATER, "cancel", null).kind);
        // Frees the stalled server thread only after cancel has been sent.
        release.countDown();
        awaitStatus("cancelled");
        // updates() must still exist: list() gives null for a missing directory, and List.of
        // rejects a null array.
        assertEquals(Collections.emptyList(), List.of(updates().list()));
    }

    @Test
    public void installAsksForPermissionThenOpensTheInstaller() {
        // Before any download, install fails with NOT_READY.
        assertEquals("NOT_READY", screens.call(UPDATER, "install", null).code);
        start(origin + "/update.apk", 2);
        awaitStatus("ready");

        // Without install permission the reply is permission_required, and the unknown-sources
        // settings screen for this package is opened.
        assertEquals("permission_required", screens.call(UPDATER, "install", null).value);
        Intent settings = shadowOf(screens.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.adhan", settings.getDataString());

        shadowOf(screens.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once allowed, the installer gets a view intent on the content URI with the
        // package-archive type and read permission granted.
        assertEquals("installer_opened", screens.call(UPDATER, "install", null).value);
        Intent installer = shadowOf(screens.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://app.adhan.updates/updates/player-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertNotEquals(0, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void startRefusesBadRequests() {
        int port = server.getAddress().getPort();
        // The origin must match exactly: a different host, port or scheme each gives
        // INVALID_ORIGIN.
        assertEquals("INVALID_ORIGIN", start("https://127.0.0.1:" + port + "/update.apk", 2).code);
        assertEquals("INVALID_ORIGIN", start("https://localhost:" + (port + 1) + "/update.apk", 2).code);
        assertEquals("INVALID_ORIGIN", start("http://localhost:" + port + "/update.apk", 2).code);
        assertEquals("INVALID_BUILD", start(origin + "/update.apk", 0).code);
        // The stalled download keeps the updater busy, so the next start is refused.
        start(origin + "/slow.apk", 2);
        assertEquals("BUSY", start(origin + "/update.apk", 2).code);
    }

    @Test
    public void failedDownloadsEndInError() {
        start(origin + "/missing.apk", 2);
        awaitStatus("error");
        assertEquals("HTTP_404", status().get("error"));
        // The archive is versionCode 2, not the announced build 3.
        start(origin + "/update.apk", 3);
        awaitStatus("error");
        assertEquals("BUILD_MISMATCH", status().get("error"));
        // A rejected archive leaves no final file behind.
        assertFalse(new File(updates(), "player-update.apk").exists());
    }

    @Test
    public void validatorRules() {
        Set<String> own = Set.of("a");
        // Columns are expected code, archive package, archive version, announced build, archive
        // signer (empty for none) and minimum SDK; the installed version is 1, the device SDK 35
        // and the installed signers {a}. E.g. the VERSION_NOT_NEWER row passes the build check
        // with 1 == 1, then fails on 1 <= 1.
        String[][] cases = {
            {"PACKAGE_MISMATCH", "other", "2", "2", "a", "24"},
            {"BUILD_MISMATCH", "app.adhan", "3", "2", "a", "24"},
            {"VERSION_NOT_NEWER", "app.adhan", "1", "1", "a", "24"},
            {"SIGNATURE_MISMATCH", "app.adhan", "2", "2", "b", "24"},
            {"SIGNATURE_MISMATCH", "app.adhan", "2", "2", "", "24"},
            {"ANDROID_TOO_OLD", "app.adhan", "2", "2", "a", "36"},
        };
        for (String[] c : cases) {
            Set<String> signers = c[4].isEmpty() ? Set.of() : Set.of(c[4]);
            try {
                PackageValidator.INSTANCE.validate("app.adhan", c[1], 1, Long.parseLong(c[2]),
                        Long.parseLong(c[3]), own, signers, 35, Integer.parseInt(c[5]));
                // fail throws an AssertionError, which is not an Exception, so a row that passes
                // every check escapes the catch and fails the test.
                fail(c[0]);
            } catch (Exception e) {
                assertEquals(c[0], ((UpdateException) e).getCode());
            }
        }
        // Passes all checks; a minSdk equal to the device SDK is allowed.
        PackageValidator.INSTANCE.validate("app.adhan", "app.adhan", 1, 2, 2, own, own, 35, 35);

        assertEquals(Set.of("s"), PackageValidator.INSTANCE.signatureSet(List.of("s"), List.of("l")));
        // An empty signer list falls back to the legacy list.
        assertEquals(Set.of("l"), PackageValidator.INSTANCE.signatureSet(List.of(), List.of("l")));
        assertEquals(Set.of(), PackageValidator.INSTANCE.signatureSet(null, null));
        assertEquals(PackageManager.GET_SIGNING_CERTIFICATES, PackageValidator.INSTANCE.packageInfoFlags(28));
        assertEquals(PackageManager.GET_SIGNATURES, PackageValidator.INSTANCE.packageInfoFlags(27));
    }

    private static Map<?, ?> withoutNulls(Map<?, ?> map) {
        Map<Object, Object> out = new HashMap<>(map);
        out.values().removeIf(Objects::isNull);
        return out;
    }
}
