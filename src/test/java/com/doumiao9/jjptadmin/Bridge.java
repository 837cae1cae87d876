package com.doumiao9.jjptadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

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

import java.util.concurrent.BlockingQueue;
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
        return plugin.execute(action, new JSONArray(args), new CallbackContext("FileSaver1", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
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

    /** Answers a permission request through MainActivity, as Android does for the user's choice. */
    void answer(ShadowActivity.PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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

    void close() {
        controller.pause().stop().destroy();
    }
}
