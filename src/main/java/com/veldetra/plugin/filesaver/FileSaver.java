/*
 * Exposes file actions to the Cordova JavaScript side: execute dispatches on the action name to
 * open a file through a view intent, save Base64 data or a downloaded URL stream, or test whether
 * a path exists. Saves pick a storage route by API level: on Android 10 and later bytes go through
 * a MediaStore insert into Downloads, and below that they are written with plain file streams. On
 * Android 6 to 9 a save first checks the write-storage permission; if it is missing, the arguments
 * and callback are parked in fields, a request is raised, and permissionsResult later replays the
 * same save. Every result is sent through log, which reads the callback from a per-thread slot
 * that execute and each background task set before reporting.
 */
package com.veldetra.plugin.filesaver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.doumiao9.jjptadmin.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件保存插件 (支持 Android 10+ Scoped Storage)
 * 支持Base64编码的文件保存，以及从 URL 流式保存
 */
public class FileSaver extends CordovaPlugin {

    // ----------- Constant -------------- //

    private final static String TAG = "FileSaver";
    /**
     * Action names matched in execute; the two open actions are compared against inline literals
     * instead.
     */
    private final static String SAVE_BASE64_ACTION = "saveBase64";
    private final static String SAVE_FROM_URL_ACTION = "saveFromUrl";
    private final static String FILE_EXISTS_ACTION = "fileExists";

    // ----------- Global  -------------- //

    // Each thread reports to the callback of the call whose work it runs.
    private static final ThreadLocal<CallbackContext> callbackContext = new ThreadLocal<>();
    /**
     * Callback of the most recent save that reached the permission check; permissionsResult
     * restores it so a replayed save or a denial reports to that call. A newer save replaces it,
     * along with the parked arguments below.
     */
    private CallbackContext permissionCallback;
    /**
     * Arguments of the latest pending save, kept only for the replay in permissionsResult;
     * fileName is shared by both save kinds, so whichever save ran last decides it.
     */
    private String fileUrl = "";
    private String fileName = "";
    private String base64Data = "";

    // ----------- Method -------------- //

    /**
     * 将信息传递到 Javascript
     * @param msg 消息内容
     * @param status 是 ok 还是 error
     *               0: ok
     *               其他: error
     */
    public void log(Object msg, int status) {

        // Maps the status to OK (0) or ERROR (any other value) and wraps msg by its runtime type.
        // A message of any other type, null included (as from an exception with no message),
        // leaves result null, and that null is what gets sent.
        PluginResult result = null;

        // 是 ok 还是 error
        switch (status) {
            case 0:
                if (msg instanceof String) {
                    result = new PluginResult(PluginResult.Status.OK, (String) msg);
                } else if (msg instanceof JSONArray) {
                    result = new PluginResult(PluginResult.Status.OK, (JSONArray) msg);
                } else if (msg instanceof JSONObject) {
                    result = new PluginResult(PluginResult.Status.OK, (JSONObject) msg);
                } else if (msg instanceof Integer) {
                    result = new PluginResult(PluginResult.Status.OK, (Integer) msg);
                } else if (msg instanceof Boolean) {
                    result = new PluginResult(PluginResult.Status.OK, (Boolean) msg);
                } else if (msg instanceof Float) {
                    result = new PluginResult(PluginResult.Status.OK, (Float) msg);
                }
                break;
            default:
                if (msg instanceof String) {
                    result = new PluginResult(PluginResult.Status.ERROR, (String) msg);
                } else if (msg instanceof JSONArray) {
                    result = new PluginResult(PluginResult.Status.ERROR, (JSONArray) msg);
                } else if (msg instanceof JSONObject) {
                    result = new PluginResult(PluginResult.Status.ERROR, (JSONObject) msg);
                } else if (msg instanceof Integer) {
                    result = new PluginResult(PluginResult.Status.ERROR, (Integer) msg);
                } else if (msg instanceof Boolean) {
                    result = new PluginResult(PluginResult.Status.ERROR, (Boolean) msg);
                } else if (msg instanceof Float) {
                    result = new PluginResult(PluginResult.Status.ERROR, (Float) msg);
                }
        }

        // The target is whatever callback this thread last stored, so code on pool threads must
        // set it first; a thread that never set it reads null here.
        callbackContext.get().sendPluginResult(result);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        // Set for this thread on every execute. Background tasks take the callback of the call that
        // started them, and a replayed save takes that of the call that asked for the permission.
        callbackContext.set(callback);
        // Stays true for every known action even though the work of most of them finishes later on
        // a pool thread; only an unknown action or an exception turns it false, which Cordova
        // treats as a failed call.
        boolean retValue = true;

        // A missing argument makes args.getString throw JSONException, which lands in the catch
        // below, so the caller gets an error result and false.
        try {
            if ("openWithIntent".equals(action)) {
                // 使用 Intent 方式打开文件
                String contentUri = args.getString(0);
                String mimeType = args.getString(1);
                openWithIntent(contentUri, mimeType);
            } else if ("openFile".equals(action)) {
                // plugin 打开文件
                String contentUri = args.getString(0);
                String mimeType = args.getString(1);
                openFile(contentUri, mimeType);
            } else if (SAVE_BASE64_ACTION.equals(action)) {
                // 保存Base64文件 - 支持存储权限
                String base64Data = args.getString(0);
                String fileName = args.getString(1);
                saveBase64(base64Data, fileName);
            } else if (SAVE_FROM_URL_ACTION.equals(action)) {
                // 从URL下载保存 - 支持存储权限
                String fileUrl = args.getString(0);
                String fileName = args.getString(1);
                saveFromUrl(fileUrl, fileName);
            } else if (FILE_EXISTS_ACTION.equals(action)) {
                // 检查文件是否存在
                String filePath = args.getString(0);
                // Runs on the calling thread, unlike the open and save actions, so its result is
                // sent before execute returns.
                fileExists(filePath);
            } else {
                retValue = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "执行错误: " + e.getMessage());
            // Sends the exception message as the error result to the callback stored at the top of
            // this method.
            log(e.getMessage(), 1);
            retValue = false;
        }

        return retValue;
    }

    /**
     * Plugin 内部打开文件
     *
     * @param fileUriString 文件的 URI 或路径
     * @param mimeType      文件的 MIME 类型
     */
    private void openFile(String fileUriString, String mimeType) {
        // Captured here because a pool thread has its own empty slot; the runnable stores it again
        // before any log call.
        final CallbackContext callback = callbackContext.get();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.set(callback);
                try {
                    // Three input forms: a content URI is used as given, a file URI is turned into
                    // a FileProvider URI without an existence check, and anything else is treated
                    // as a bare path that must exist. The provider authority is the package name
                    // plus ".fileprovider"; a file outside the provider's configured paths makes
                    // getUriForFile throw, which ends in the generic 打开失败 result.
                    Uri fileUri = null;
                    // 处理不同格式的 URI
                    if (fileUriString.startsWith("content://")) {
                        fileUri = Uri.parse(fileUriString);
                    } else if (fileUriString.startsWith("file://")) {
                        fileUri = FileProvider.getUriForFile(cordova.getActivity(),
                                cordova.getActivity().getPackageName() + ".fileprovider",
                                new File(Uri.parse(fileUriString).getPath()));
                    } else {
                        // 假设是文件路径
                        File file = new File(fileUriString);
                        // Example: a path to a file that is not there reports 文件不存在 and returns
                        // without building an intent.
                        if (file.exists()) {
                            fileUri = FileProvider.getUriForFile(cordova.getActivity(),
                                    cordova.getActivity().getPackageName() + ".fileprovider", file);
                        } else {
                            log("文件不存在", 1);
                            return;
                        }
                    }

                    // 创建打开文件的 Intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // 如果是 content URI，需要添加读取权限
                    if ("content".equals(fileUri.getScheme())) {
                        // Every URI reaching this point has the content scheme, because
                        // FileProvider also returns content URIs; the grant names this app's own
                        // package.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        cordova.getActivity().grantUriPermission(
                                cordova.getActivity().getPackageName(),
                                fileUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    }

                    // 检查是否有应用可以处理这个 Intent
                    PackageManager pm = cordova.getActivity().getPackageManager();
                    // Resolution uses flags 0; an empty list means no installed app handles this
                    // URI and MIME type, and the error result is sent instead of starting
                    // anything.
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

                    if (activities.size() > 0) {
                        // 创建应用选择器
                        Intent chooser = Intent.createChooser(intent, "选择应用打开文件");
                        // Success means only that the chooser was shown, not that a file was
                        // opened.
                        cordova.getActivity().startActivity(chooser);
                        log("已打开应用选择器", 0);
                    } else {
                        log("没有找到可以打开此文件类型的应用", 1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "打开文件失败: " + e.getMessage());
                    log("打开失败", 1);
                }
            }
        });
    }

    /**
     * 使用 Intent 方式打开文件
     *
     * @param contentUriString 文件的 Content URI 字符串
     * @param mimeType         文件的 MIME 类型
     */
    private void openWithIntent(String contentUriString, String mimeType) {
        // Same capture-and-restore of the callback as in openFile.
        final CallbackContext callback = callbackContext.get();
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.set(callback);
                try {
                    // The string is parsed as is, with no conversion of file paths, and the read
                    // grant flag is added whatever the scheme.
                    Uri contentUri = Uri.parse(contentUriString);

                    // 创建打开文件的 Intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // 为 content URI 授予临时权限
                    cordova.getActivity().grantUriPermission(cordova.getActivity().getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    PackageManager pm = cordova.getActivity().getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

                    if (activities.size() > 0) {

                        // Starts the viewer directly without a chooser, so the system picks a
                        // default handler or shows its own picker.
                        cordova.getActivity().startActivity(intent);
                        log("文件打开请求已发送 ", 0);

                    } else {
                        log("没有找到可以打开此文件类型的应用 ", 1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "使用 Intent 打开文件失败: " + e.getMessage());
                    log("打开失败", 1);
                }
            }
        });
    }

    /**
     * 保存Base64编码的文件，使用新的 MediaStore API，支持 Android 10+ 存储权限
     *
     * @param base64Data Base64编码的文件数据
     * @param fileName   文件名
     */
    private void saveBase64(final String base64Data, final String fileName) {
        // 将参数保存到字段，以便权限回调时使用
        this.base64Data = base64Data;
        // The arguments and callback are parked before the permission check so permissionsResult
        // can replay this same call with them.
        this.fileName = fileName;
        this.permissionCallback = callbackContext.get();
        
        // Android 6.0-9 需要存储权限，10+ 的 MediaStore 无需权限  0:保存 Base64 文件，1:保存文件 URL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !checkPermission(0)) {
            // No result is sent yet; the call stays open until permissionsResult replays it or
            // reports a denial. On API levels outside 23 to 28 the check is skipped entirely.
            return; // 等待权限回调再继续保存
        }

        // On a replay this reads the callback that permissionsResult restored, so the result
        // reaches the original call.
        final CallbackContext callback = callbackContext.get();
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                callbackContext.set(callback);
                // A data URL such as "data:<mime>;base64,<payload>" keeps only the text after the
                // first comma, and input without a comma is decoded whole. split returns every
                // comma-separated piece and only index 1 is kept. Invalid Base64 makes
                // Base64.decode throw IllegalArgumentException, reported as 保存失败 plus the message.
                try {
                    // 处理可能包含MIME类型前缀的Base64数据
                    String encodedData = base64Data.contains(",") 
                        ? base64Data.split(",")[1] 
                        : base64Data;

                    // 解码Base64数据
                    byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
                    
                    // This branch decides the destination: Android 10+ writes into the shared
                    // Downloads collection, while older versions write into the app's own
                    // SavedFiles folder, not a public one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+ 使用 MediaStore
                        String mimeType = getMimeTypeFromFileName(fileName);
                        // The MIME type comes only from the file name's extension here.
                        saveViaMediaStore(decodedBytes, fileName, mimeType);
                    } else {
                        // Android 9- 传统文件系统
                        saveViaFileSystem(decodedBytes, fileName);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "保存Base64文件错误: " + e.getMessage());
                    log("保存失败: " + e.getMessage(), 1);
                }
            }
        });
    }

    /**
     * Android 10+ 使用 MediaStore API 保存文件到公共下载目录
     */
    private void saveViaMediaStore(byte[] data, String fileName, String mimeType) {
        // Declared outside the try so finally can close it on every path, including after a failed
        // write.
        OutputStream outputStream = null;
        
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // Each of the three branches below sets the same Downloads relative path, so the MIME
            // type changes only the stored MIME column, not the location.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            
            // 所有文件类型都保存到 Downloads 目录
            if (mimeType != null && mimeType.startsWith("image/")) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            } else if (mimeType != null && (mimeType.equals("application/vnd.ms-excel") || 
                      mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            }

            // The external_primary volume together with RELATIVE_PATH needs API 29, which the
            // caller's version branch guarantees. A null from insert means no row was created and
            // an error is sent.
            Uri uri = MediaStore.Files.getContentUri("external_primary");
            Uri fileUri = cordova.getActivity().getContentResolver().insert(uri, values);

            if (fileUri != null) {
                outputStream = cordova.getActivity().getContentResolver().openOutputStream(fileUri);
                if (outputStream != null) {
                    // The whole decoded array is written in one call, so the full file sits in
                    // memory. Success sends a fixed message, not the new URI.
                    outputStream.write(data);
                    outputStream.flush();
                    log("已保存到系统下载目录!", 0);
                } else {
                    log("无法创建输出流", 1);
                }
            } else {
                log("无法创建文件", 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "通过MediaStore保存失败: " + e.getMessage());
            log("保存失败", 1);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流错误: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Android 9 及以下使用传统文件系统保存
     */
    private void saveViaFileSystem(byte[] data, String fileName) {
        FileOutputStream fileOutputStream = null;
        
        try {
            // Targets the app-specific SavedFiles directory from getSaveDirectory.
            File saveDir = getSaveDirectory();

            // Rejects names that would resolve outside saveDir before anything is deleted or
            // written.
            File outputFile = resolveInDirectory(saveDir, fileName);
            if (outputFile.exists()) {
                // An existing file with the same name is removed first, so a repeated save
                // replaces the earlier content.
                outputFile.delete();
            }
            fileOutputStream = new FileOutputStream(outputFile);
            fileOutputStream.write(data);
            fileOutputStream.flush();

            log("保存成功!", 0);
        
        } catch (Exception e) {
            Log.e(TAG, "通过文件系统保存失败: " + e.getMessage());
            log("保存失败", 1);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流错误: " + e.getMessage());
                }
            }
        }
    }


    /**
     * 使用MediaStore保存流数据
     */
    private void saveStreamViaMediaStore(InputStream inputStream, String fileName, String mimeType) {
        OutputStream outputStream = null;
        
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS );

            Uri uri = MediaStore.Files.getContentUri("external_primary");
            Uri fileUri = cordova.getActivity().getContentResolver().insert(uri, values);

            if (fileUri != null) {
                outputStream = cordova.getActivity().getContentResolver().openOutputStream(fileUri);
                if (outputStream != null) {
                    // Copies in 4096-byte chunks so the download never has to fit in memory; read
                    // returns -1 only at end of stream. A stalled read fails after the
                    // connection's read timeout and lands in the catch.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    // Unlike the Base64 path, success returns the new content URI string, a form
                    // openWithIntent accepts as its first argument.
                    log(fileUri.toString(), 0);
                } else {
                    log("无法创建输出流", 1);
                }
            } else {
                log("无法创建文件", 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "通过MediaStore保存流失败: " + e.getMessage());
            log("保存失败", 1);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流错误: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 使用传统文件系统保存流数据
     */
    private void saveStreamViaFileSystem(InputStream inputStream, String fileName) {
        FileOutputStream fileOutputStream = null;
        
        try {
            // Writes to the public Downloads folder, unlike saveViaFileSystem, which uses the
            // app-specific folder; this relies on the WRITE_EXTERNAL_STORAGE grant checked in
            // saveFromUrl.
            File saveDir = getPublicDownloadDirectory();
            File outputFile = resolveInDirectory(saveDir, fileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            fileOutputStream = new FileOutputStream(outputFile);
            
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            // Success returns the absolute path of the written file.
            log(outputFile.getAbsolutePath(), 0);
        } catch (Exception e) {
            Log.e(TAG, "通过文件系统保存流失败: " + e.getMessage());
            log("保存失败", 1);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流错误: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 在目录下解析文件名，并确认结果位于该目录之内
     */
    private File resolveInDirectory(File baseDir, String name) throws IOException {
        // Compares canonical paths, so ".." segments and symlinks are resolved before the check.
        // Example: base /storage/emulated/0/Download with name "../a.txt" canonicalises to
        // /storage/emulated/0/a.txt, which lacks the prefix and throws, while "a.txt" passes.
        File file = new File(baseDir, name);
        // A null baseDir, which getPublicDownloadDirectory can return, is measured against the
        // canonical empty path, that is the process working directory, and new File(null, name) is
        // then just the name resolved there.
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        // The trailing separator keeps a sibling such as /x/Download2 from matching the base
        // /x/Download, and a base that already ends with one, like the root "/", is used as is. A
        // name that resolves to the directory itself, such as ".", lacks the separator and is
        // rejected too.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("无效的文件名: " + name);
        }
        return file;
    }

    /**
     * 根据文件名确定 MIME 类型
     */
    private String getMimeTypeFromFileName(String fileName) {
        // Matching is by case-sensitive suffix, so "Report.XLSX" falls through to
        // application/octet-stream, as do null and unknown extensions.
        if (fileName == null) return "application/octet-stream";
        
        if (fileName.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (fileName.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (fileName.endsWith(".png")) {
            return "image/png";
        } else if (fileName.endsWith(".pdf")) {
            return "application/pdf";
        } else if (fileName.endsWith(".txt")) {
            return "text/plain";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * 从URL下载并保存文件，适用于大型文件，避免内存溢出
     *
     * @param fileUrl  文件的URL
     * @param fileName 保存到本地的文件名
     */
    private void saveFromUrl(final String fileUrl, final String fileName) {
        // 将参数保存到字段，以便权限回调时使用
        this.fileUrl = fileUrl;
        // Same parking and permission gate as saveBase64, but under request code 1, so
        // permissionsResult replays this method instead.
        this.fileName = fileName;
        this.permissionCallback = callbackContext.get();
        
        // Android 6.0-9 需要存储权限，10+ 的 MediaStore 无需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !checkPermission(1)) {
            return; // 等待权限回调再继续下载
        }

        final CallbackContext callback = callbackContext.get();
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                callbackContext.set(callback);
                HttpURLConnection connection = null;
                InputStream inputStream = null;

                try {
                    // A malformed string makes new URL throw, and a non-HTTP scheme makes the cast
                    // fail; both end in the 下载失败 result.
                    URL url = new URL(fileUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Both the connect timeout and the per-read timeout are 15 seconds. A slow but
                    // steady download is not cut off; only a 15-second gap between reads is.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Only 200 counts as success; any other code, 204 or 206 included, is reported
                    // with its number and nothing is saved. The early return still runs the
                    // finally block, which closes and disconnects.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        log("下载失败，HTTP错误: " + responseCode, 1);
                        return;
                    }

                    // 获取输入流
                    inputStream = connection.getInputStream();
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+ 使用 MediaStore
                        String contentType = connection.getContentType();
                        // The response Content-Type header wins over the extension when present
                        // and is stored as received, parameters such as a charset included; only
                        // when it is absent or empty does the file name decide.
                        String mimeType = (contentType != null && !contentType.isEmpty()) 
                            ? contentType 
                            : getMimeTypeFromFileName(fileName);
                            
                        saveStreamViaMediaStore(inputStream, fileName, mimeType);
                    } else {
                        // Android 9- 传统文件系统
                        saveStreamViaFileSystem(inputStream, fileName);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "从URL保存文件错误: " + e.getMessage());
                    // Setup failures land here; failures during the copy are caught inside the
                    // save helpers, which send their own result.
                    log("下载失败", 1);
                } finally {
                    // 关闭输入流
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "关闭流错误: " + e.getMessage());
                        }
                    }
                    if (connection != null) {
                        // Runs on success, on error and on the early non-200 return alike.
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 检查文件是否存在
     *
     * @param filePath 要检查的文件路径
     */
    private void fileExists(String filePath) {
        try {
            // Checks the raw path string on the calling thread. The answer is the string "true" or
            // "false" sent as an OK result, not a boolean, and a path the app has no access to
            // reports false.
            File file = new File(filePath);
            String exists = file.exists() ? "true" : "false";
            
            log(exists, 0);
        } catch (Exception e) {
            Log.e(TAG, "检查文件存在错误: " + e.getMessage());
            log("检查失败", 1);
        }
    }


    /**
     * 获取应用专属的保存目录 SavedFiles
     * 如果外部私有目录不可用，则使用应用内部存储目录
     *
     * @return 可用的保存目录
     */
    private File getSaveDirectory() {
        // Falls back to internal files when the external app-specific directory is null or
        // missing; either way the result is a SavedFiles subfolder, created if absent.
        File saveDir = this.cordova.getActivity().getExternalFilesDir( null);
        if (saveDir == null || !saveDir.exists()) {
            saveDir = this.cordova.getActivity().getFilesDir();
        }

        saveDir = new File(saveDir, "SavedFiles");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        
        return saveDir;
    }

    /**
     * 获取公共下载目录（传统文件系统，Android 9-）
     */
    private File getPublicDownloadDirectory() {
        File saveDir = null;
        try {
            // Returns null on Android 10+ or if the lookup throws. The only caller runs below
            // Android 10, and resolveInDirectory treats a null base as the working directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 不应使用此方法
                return null;
            }

            saveDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS );

            if (saveDir != null && !saveDir.exists()) {
                saveDir.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, "获取公共下载目录异常: " + e.getMessage());
            return null;
        }
        return saveDir;
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode  请求码
     * @param permissions  权限列表
     * @param grantResults 请求结果
     * @throws JSONException
     */
    public void permissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        System.out.println(permissions.length + " --- > auth ing" + requestCode);
        System.out.println("--- > requestCode--"+(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        // Restores the callback of the save that asked, on whatever thread delivers the result, so
        // a denial and the replayed save both report to that call.
        callbackContext.set(permissionCallback);

        // Code 0 replays saveBase64 and code 1 replays saveFromUrl with the parked arguments; only
        // the first grant result is looked at, and any other code is ignored without a result. The
        // replay runs the permission check again, which now passes, and continues into the
        // background save.
        if(requestCode==0){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 使用保存的参数直接调用内部保存方法
                saveBase64(base64Data, fileName);
            } else {
                log("没有访问设备的权限!", 1);
            }
        }else if(requestCode==1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 使用保存的参数直接调用内部下载方法
                saveFromUrl(fileUrl, fileName);
            } else {
                log("没有访问设备的权限!", 1);
            }
        }
 
    }

    /**
     * 请求权限
     *
     * @param requestCode 请求码
     */
    @Override
    public void requestPermissions(int requestCode) {
        // The cast requires the Cordova activity to be MainActivity; any other activity type
        // throws ClassCastException here.
        MainActivity activity = (MainActivity) cordova.getActivity();

        // 设置静态引用，确保权限回调能找到插件实例
        MainActivity.plugin = this;
        MainActivity.pluginName = "fileSaverPlugin";

        // The request code is handed to the system unchanged and returned with the grant results,
        // so the 0 or 1 chosen by the save is what permissionsResult branches on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 请求存储写入权限
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, requestCode);
        }
    }

    /**
     * 检查权限是否已授予
     *
     * @param requestCode 请求码
     * @return 是否已授予权限
     */
    public boolean checkPermission(int requestCode) {
        System.out.println(" --- > requestCode--" + requestCode);

        AppCompatActivity activity = cordova.getActivity();
        
        // Android 6.0+ 需要运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is not granted, this starts the request as a side effect and
            // returns false, leaving the caller to stop and wait for permissionsResult.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                System.out.println(" --- > auth request" );

                requestPermissions(requestCode);
                return false;
            }
        }
        
        // Reached when the permission is already granted, and on API levels below 23, where no
        // runtime check exists.
        return true;
    }

}
