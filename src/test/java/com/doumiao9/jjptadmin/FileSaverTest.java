/*
 * Drives the FileSaver plugin through Bridge as the page would, then checks each reply's status
 * and text, the files written to MediaStore or app storage, the intents started and the permission
 * round trips. A fresh Bridge is made before each test. Tests that call serve get a local
 * HttpServer whose /slow reply waits on the slow semaphore. onAndroid9 fakes the static SDK_INT
 * and stop puts it back. Callback ids count up from FileSaver1 in exec order, so the order of
 * bridge.answered shows which call each reply went to.
 */
package com.doumiao9.jjptadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.veldetra.plugin.filesaver.FileSaver;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {

    /**
     * Every write check compares against these bytes, which are also what the server sends and
     * what the tests encode as Base64.
     */
    private static final byte[] BYTES = "file saver bytes".getBytes(StandardCharsets.UTF_8);

    private Bridge bridge;
    private HttpServer server;
    /**
     * Starts with no permits, so each /slow request blocks until the test calls release once for
     * it.
     */
    private final Semaphore slow = new Semaphore(0);
    /**
     * Read when the test instance is built, before any test fakes the version, so stop can restore
     * it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void start() {
        bridge = new Bridge();
    }

    @After
    public void stop() {
        // SDK_INT is a static field, so a value faked by onAndroid9 would otherwise outlive this
        // test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Stays null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
        bridge.close();
    }

    /**
     * Granting first lets Android 9 saves go ahead without a permission request, unlike the last
     * test.
     */
    private void grantStorage() {
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onAndroid9() {
        // Android 9 (API 28) sends the plugin down its older storage paths: the app's SavedFiles
        // folder or public Downloads instead of MediaStore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    /**
     * Waits up to 10 seconds; if no reply comes, reply is null and getStrMessage fails the test. A
     * null message skips the text check for replies that vary, such as content URIs.
     */
    private PluginResult assertReply(PluginResult.Status status, String message) throws Exception {
        PluginResult reply = bridge.reply(10);
        if (message != null) {
            assertEquals(message, reply.getStrMessage());
        }
        // getStatus returns an int, so the enum is compared by ordinal.
        assertEquals(status.ordinal(), reply.getStatus());
        return reply;
    }

    /** Serves BYTES at /typed as text/csv, at /plain with no Content-Type and at /slow once released; else 404. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; the base URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path matches no context, and HttpServer answers it with 404.
        for (String path : new String[]{"/typed", "/plain", "/slow"}) {
            server.createContext(path, exchange -> {
                if (path.equals("/slow")) {
                    slow.acquireUninterruptibly();
                }
                if (path.equals("/typed")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/csv");
                }
                // Content-Length is BYTES.length, 16 for this ASCII text.
                exchange.sendResponseHeaders(200, BYTES.length);
                exchange.getResponseBody().write(BYTES);
                exchange.close();
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void startHandsOutFileSaverThatAnswersFileExists() throws Exception {
        assertTrue(bridge.plugin instanceof FileSaver);
        File file = File.createTempFile("exists", ".txt");
        // exec returns true for a known action; the answer comes as the string "true" or "false".
        assertTrue(bridge.exec("fileExists", file.getPath()));
        assertReply(PluginResult.Status.OK, "true");
        assertTrue(bridge.exec("fileExists", file.getPath() + ".missing"));
        assertReply(PluginResult.Status.OK, "false");
    }

    @Test
    public void saveBase64WritesDownloadOrFailsOnBadBase64() throws Exception {
        // The data URL prefix supplies the MIME type, here image/png, that the MediaStore row must
        // carry.
        bridge.exec("saveBase64", "data:image/png;base64," + Base64.encodeToString(BYTES, Base64.NO_WRAP), "x.png");
        assertReply(PluginResult.Status.OK, "已保存到系统下载目录!");
        List<Bridge.Download> downloads = bridge.downloads();
        assertEquals(1, downloads.size());
        assertEquals("x.png", downloads.get(0).name());
        assertEquals("image/png", downloads.get(0).mimeType());
        // Slashes are stripped because the stored relative path may end with one.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, downloads.get(0).relativePath().replace("/", ""));
        assertArrayEquals(BYTES, downloads.get(0).bytes());

        // '*' is outside the Base64 alphabet, so decoding fails and the error text carries the
        // cause after the prefix.
        bridge.exec("saveBase64", "not*base64", "y.png");
        assertTrue(assertReply(PluginResult.Status.ERROR, null).getStrMessage().startsWith("保存失败: "));
    }

    @Test
    public void saveBase64OnAndroid9WritesSavedFilesOnly() throws Exception {
        grantStorage();
        onAndroid9();
        File dir = bridge.activity.getExternalFilesDir(null);
        // A bare Base64 string with DEFAULT line breaks, and no data: prefix, is also accepted.
        bridge.exec("saveBase64", Base64.encodeToString(BYTES, Base64.DEFAULT), "a.pdf");
        assertReply(PluginResult.Status.OK, "保存成功!");
        assertArrayEquals(BYTES, Files.readAllBytes(new File(dir, "SavedFiles/a.pdf").toPath()));

        // "../b.pdf" points outside SavedFiles, so an error is expected and no file may appear in
        // the parent folder.
        bridge.exec("saveBase64", Base64.encodeToString(BYTES, Base64.DEFAULT), "../b.pdf");
        assertReply(PluginResult.Status.ERROR, "保存失败");
        assertFalse(new File(dir, "b.pdf").exists());
    }

    @Test
    public void saveFromUrlTakesServersTypeElseNamesAndReportsHttpErrors() throws Exception {
        String base = serve();
        // The server's text/csv wins over the .bin name; /plain sends no type, so "a.pdf" gives
        // application/pdf.
        bridge.exec("saveFromUrl", base + "/typed", "t.bin");
        String uri = assertReply(PluginResult.Status.OK, null).getStrMessage();
        assertTrue(uri.startsWith("content://media/"));
        bridge.exec("saveFromUrl", base + "/plain", "a.pdf");
        assertReply(PluginResult.Status.OK, null);
        // Rows are assumed to come back in insertion order: t.bin, then a.pdf.
        List<Bridge.Download> downloads = bridge.downloads();
        assertEquals("text/csv", downloads.get(0).mimeType());
        assertArrayEquals(BYTES, downloads.get(0).bytes());
        assertEquals("application/pdf", downloads.get(1).mimeType());

        bridge.exec("saveFromUrl", base + "/missing", "m.pdf");
        assertReply(PluginResult.Status.ERROR, "下载失败，HTTP错误: 404");

        // A call made while a download runs gets its own reply, and the download's goes to its caller.
        bridge.exec("saveFromUrl", base + "/slow", "s.txt");
        // This is exec 5, sent while exec 4 waits on /slow, and its reply must arrive first.
        bridge.exec("fileExists", "/");
        assertReply(PluginResult.Status.OK, "true");
        slow.release();
        assertReply(PluginResult.Status.OK, null);
        // Calls 1 to 3 answer in turn, then 5 (fileExists) before 4 (the held download).
        assertEquals(List.of("FileSaver1", "FileSaver2", "FileSaver3", "FileSaver5", "FileSaver4"), bridge.answered);
    }

    @Test
    public void saveFromUrlOnAndroid9WritesPublicDownloads() throws Exception {
        grantStorage();
        onAndroid9();
        bridge.exec("saveFromUrl", serve() + "/plain", "p.txt");
        // On Android 9 the reply is a file path whose parent must be public Downloads.
        File file = new File(assertReply(PluginResult.Status.OK, null).getStrMessage());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openFileStartsChooserOnlyForExistingViewableFile() throws Exception {
        File file = File.createTempFile("open", ".pdf");
        Files.write(file.toPath(), BYTES);
        bridge.exec("openFile", file.getPath(), "application/pdf");
        // The file exists, but no app can view it yet, so the lookup for a viewer fails first.
        assertReply(PluginResult.Status.ERROR, "没有找到可以打开此文件类型的应用");

        Bridge.installViewer();
        bridge.exec("openFile", file.getPath() + ".missing", "application/pdf");
        assertReply(PluginResult.Status.ERROR, "文件不存在");
        // Android 7+ lets no file URI leave the app: a path or file URI opens as the app's content URI.
        for (String path : new String[]{file.getPath(), Uri.fromFile(file).toString()}) {
            bridge.exec("openFile", path, "application/pdf");
            assertReply(PluginResult.Status.OK, "已打开应用选择器");
            Intent chooser = shadowOf(bridge.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content", view.getData().getScheme());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = bridge.activity.getContentResolver().openInputStream(view.getData())) {
                assertArrayEquals(BYTES, in.readAllBytes());
            }
        }
    }

    @Test
    public void openWithIntentStartsViewWithReadGrant() throws Exception {
        String uri = "content://media/external_primary/file/7";
        bridge.exec("openWithIntent", uri, "image/png");
        // Both openWithIntent messages end with a space, and the test matches it exactly.
        assertReply(PluginResult.Status.ERROR, "没有找到可以打开此文件类型的应用 ");

        Bridge.installViewer();
        bridge.exec("openWithIntent", uri, "image/png");
        assertReply(PluginResult.Status.OK, "文件打开请求已发送 ");
        Intent view = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(uri), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveOnAndroid9AsksForStorageAndReplaysOrRefusesOnAnswer() throws Exception {
        onAndroid9();
        // Without the permission on Android 9, the save asks for it (request code 0) and sends no
        // reply until it is answered.
        bridge.exec("saveBase64", Base64.encodeToString(BYTES, Base64.DEFAULT), "q.txt");
        ShadowActivity.PermissionsRequest request = bridge.permissionRequest();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, request.requestCode);
        assertNull(bridge.reply(1));
        // Other calls are still answered while the save waits.
        bridge.exec("fileExists", "/");
        assertReply(PluginResult.Status.OK, "true");
        // The answer goes through MainActivity.onRequestPermissionsResult, which lets the plugin
        // finish the held save.
        bridge.answer(request, true);
        assertReply(PluginResult.Status.OK, "保存成功!");
        assertArrayEquals(BYTES, Files.readAllBytes(new File(bridge.activity.getExternalFilesDir(null), "SavedFiles/q.txt").toPath()));

        // The grant is withdrawn, so the next save asks again, this time with request code 1.
        shadowOf(bridge.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 1 is never fetched: the refusal answers first.
        bridge.exec("saveFromUrl", "http://127.0.0.1:1/a.pdf", "a.pdf");
        request = bridge.permissionRequest();
        assertEquals(1, request.requestCode);
        bridge.answer(request, false);
        assertReply(PluginResult.Status.ERROR, "没有访问设备的权限!");
        // fileExists (2) answers before the held save (1), then the refused download (3).
        assertEquals(List.of("FileSaver2", "FileSaver1", "FileSaver3"), bridge.answered);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false and sends no reply.
        assertFalse(bridge.exec("deleteFile", "a.pdf"));
    }
}
