/*
 * Hosts the Cordova page: onCreate loads the launch URL, and each permission answer goes to the
 * plugin held in the static fields.
 */
package com.doumiao9.jjptadmin;

import android.os.Bundle;
import android.util.Log;

import com.veldetra.plugin.filesaver.FileSaver;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * 应用入口：加载 config.xml 中的页面
 */
public class MainActivity extends CordovaActivity {

    // 发起权限请求的插件，权限回调时据此找到它
    public static CordovaPlugin plugin;
    public static String pluginName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards only when pluginName is "fileSaverPlugin" (null forwards nothing); the cast
        // assumes plugin is a FileSaver, and a JSONException is logged, not rethrown.
        if ("fileSaverPlugin".equals(pluginName)) {
            try {
                ((FileSaver) plugin).permissionsResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                Log.e(TAG, "权限回调错误: " + e.getMessage());
            }
        }
    }
}
