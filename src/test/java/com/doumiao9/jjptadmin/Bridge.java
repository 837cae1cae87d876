package com.doumiao9.jjptadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part under Robolectric: starts MainActivity, calls the FileSaver that its
 * PluginManager hands out as Cordova's bridge does for cordova.exec, collects the replies, and
 * answers permission requests as the user would.
 */
class Bridge {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final CordovaPlugin plugin;
    final BlockingQueue<PluginResult> replies = new LinkedBlockingQueue<>();
    /** The callback id of each reply, in order; the n-th exec's callback is "FileSaver" + n. */
    final List<String> answered = new CopyOnWriteArrayList<>();
    private int calls;
    private final CordovaWebView appView;

    Bridge() {
        MainActivity.plugin = null;
        MainActivity.pluginName = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = ReflectionHelpers.getField(activity, "appView");
        plugin = appView.getPluginManager().getPlugin("FileSaver");
    }

    /** cordova.exec(success, error, "FileSaver", action, args) */
    boolean exec(String action, Object... args) throws JSONException {
        return exec(action, new JSONArray(args));
    }

    boolean exec(String action, JSONArray args) throws JSONException {
        return plugin.execute(action, args, new CallbackContext("FileSaver" + ++calls, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answered.add(getCallbackId());
                replies.add(result);
            }
        });
    }

    /** The next reply, waiting for the plugin's background work; null when none comes. */
    PluginResult reply(long seconds) throws InterruptedException {
        return replies.poll(seconds, TimeUnit.SECONDS);
    }

    /** The plugin's last permission request, or null. */
    ShadowActivity.PermissionsRequest permissionRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers a permission request as Android does for the user's choice, which reaches MainActivity. */
    void answer(ShadowActivity.PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** Installs one app on the device that views files of any type. */
    static void installViewer() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** A file that MediaStore holds. */
    record Download(String name, String mimeType, String relativePath, byte[] bytes) {
    }

    /** Each file that MediaStore now holds in its Files table. */
    List<Download> downloads() throws IOException {
        List<Download> downloads = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external_primary");
        try (Cursor cursor = resolver.query(files, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(files, cursor.getLong(0)))) {
                    downloads.add(new Download(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            in.readAllBytes()));
                }
            }
        }
        return downloads;
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
