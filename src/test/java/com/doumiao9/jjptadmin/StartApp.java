package com.doumiao9.jjptadmin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start command here, where Robolectric is the Android host: it starts MainActivity, calls its
 * FileSaver as Cordova's bridge does for cordova.exec(success, error, "FileSaver", action, args), and
 * prints what the page and the device would see. Surefire runs it only when it is named:
 * mvn -q test -Dtest=StartApp -Daction=ACTION -Dargs='JSON array' [-Dsdk=28] [-Dgrant=false]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Bridge.installViewer();
        Bridge bridge = new Bridge();
        try {
            if (System.getProperty("sdk") != null) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("sdk"));
            }
            if (!bridge.exec(System.getProperty("action", ""), new JSONArray(System.getProperty("args", "[]")))) {
                System.out.println("INVALID_ACTION");
            }
            ShadowActivity.PermissionsRequest request = bridge.permissionRequest();
            if (request != null) {
                System.out.println("PERMISSION " + String.join(",", request.requestedPermissions) + " " + request.requestCode);
                bridge.answer(request, !"false".equals(System.getProperty("grant")));
            }
            for (PluginResult reply = bridge.reply(5); reply != null; reply = bridge.reply(1)) {
                boolean ok = reply.getStatus() == PluginResult.Status.OK.ordinal();
                System.out.println((ok ? "OK " : "ERROR ") + reply.getStrMessage());
            }
            for (Intent intent; (intent = shadowOf(bridge.activity).getNextStartedActivity()) != null; ) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    continue; // Android's own permission dialog, printed as PERMISSION above
                }
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                System.out.println("STARTED " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            }
            for (Bridge.Download download : bridge.downloads()) {
                System.out.println("DOWNLOAD " + download.name() + " " + download.mimeType() + " "
                        + download.relativePath() + " " + download.bytes().length);
            }
        } finally {
            bridge.close();
        }
    }
}
