/*
 * Locates, fetches and unpacks resource patches. A storage type picks the base directory, HTTP
 * requests ask for patch information and download archives, a background thread extracts archives
 * into the www folder, and bundled assets can be copied there. Directories, the updating flag and
 * the delegator are static, so every instance shares them and the last constructor or init call
 * decides where files go. A patch check posts device and version data, then on the UI thread
 * reloads the page, reports a failure code or hands the patch list to the delegator.
 * requestPatchInfo and reloadPage read the static delegator, so a delegator-taking constructor
 * must run first.
 */
package com.solvador.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.resourceUpdate.ResourceUpdate;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.exception.FileExistsException;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.FileDecryptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update of resource class
 */
public class UpdateUtil {
    /**
     * Tag passed to LogUtil when closing a stream fails in copyAssets.
     */
    private final String logTag = "UpdateUtil";
    /**Context object*/
    private Context context = null;
    /**Storage type to store the content package*/
    private String storageType = null;
    /**Directory for temporarily storing a package file*/
    public static String tempDirName = "tempDir";
    /**Directory for storing data expanded resources*/
    public static String wwwDirName = "www";
    /**File base directory to expand data resource package*/
    public static File baseDir;
    /**External storage for which application data is saved*/
    public static File externalDir;
    /**Flag indicating whether the resource is update ongoing*/
    public static boolean updating = false;
    /**Delegator used for dialogs and page reloads during the patch check*/
    public static MxpBaseDelegator delegator;

    // http manager
    /**HTTP manager*/
    protected MHttpManager httpManager = null;
    
    /**
     * Default constructor
     */
    public UpdateUtil() {
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context object
     * @param storageType
     *            Type of storage to store the content package
     */
    public UpdateUtil(Context context, String storageType) {
        this.context = context;
        this.storageType = storageType;
        // initDirs must come after both assignments because it reads context and storageType; it
        // also overwrites the static baseDir and externalDir seen by every other instance.
        initDirs();
    }

    /**
     * Constructor for the plugins, with the engine's "file" storage
     * 
     * @param activity
     *            MXPActivity
     */
    public UpdateUtil(MxpActivity activity) {
        // Same as the two-argument constructor with "file", so baseDir becomes the internal files
        // directory.
        init(activity, "file");
    }

    /**
     * Constructor for the update resource initial
     * 
     * @param delegator
     *            Delegator used for dialogs and page reloads
     * @param storageType
     *            Type of storage to store the content package
     */
    public UpdateUtil(MxpBaseDelegator delegator, String storageType) {
        // The delegator is stored statically before the context is taken from it; that activity
        // becomes the Context used by initDirs and cast back to MxpActivity by the request
        // methods.
        setDelegator(delegator);
        this.context = delegator.getMxpActivity();
        this.storageType = storageType;
        initDirs();
    }
    
    /**
     * Store delegator object to a static variable
     * @param delegator
     */
    synchronized private static void setDelegator(MxpBaseDelegator delegator){
        // Synchronized on the UpdateUtil class object, the same lock setUpdating takes.
        UpdateUtil.delegator = delegator;
    }

    /**
     * Set the storage type and a folder to store the content package
     * 
     * @param activity
     *            MXPActivity
     * @param storageType
     *             Type of storage to store the content package
     */
    public final void init(MxpActivity activity, String storageType){
        // Lets an existing instance be pointed at another activity and storage type; the shared
        // static directories are recomputed for all users.
        this.context = activity;
        this.storageType = storageType;
        initDirs();
    }
    
    /**
     * Sets the state of the Update ongoing
     * 
     * @param flag
     *            Whether the update is ongoing
     */
    synchronized protected static void setUpdating(boolean flag) {
        // Also locks on the UpdateUtil class, like setDelegator.
        UpdateUtil.updating = flag;
    }

    
    /**
     * Set a directory to store the resource to update
     */
    private void initDirs() {
        // A null or "file" type selects internal files, "database" uses the path returned for a
        // database named db, and "sdcard" and "sdcardFile" both map to the external files
        // directory. Any other string leaves baseDir as an earlier instance set it, or null if
        // none did.
        if(storageType==null || storageType.equals("file")) {
            UpdateUtil.baseDir = new File(context.getFilesDir(), "");
        } else if(storageType.equals("database")) {
            UpdateUtil.baseDir = new File(context.getDatabasePath("db"), "");
        } else if(storageType.equals("cache")) {
            UpdateUtil.baseDir = new File(context.getCacheDir(), "");
        } else if(storageType.equals("sdcard")) {
            UpdateUtil.baseDir = new File(context.getExternalFilesDir(null), "");
        } else if(storageType.equals("sdcardFile")) {
            UpdateUtil.baseDir = new File(context.getExternalFilesDir(null), "");
        }
        // externalDir is set whatever the storage type, so deleteTempDir and resetDir always act
        // on this location as well as baseDir.
        UpdateUtil.externalDir = new File(context.getExternalFilesDir(null), "");
    }

    /**
     * Returns a file inside the application's internal files directory
     * 
     * @param path
     *            Relative path of the file
     * @return File in the internal files directory
     */
    public final File getFileInFilesDir(String path) {
        // Resolves against the internal files directory rather than baseDir, so for non-file
        // storage types this path differs from where extraction writes.
        return new File(context.getFilesDir(),path);
    }

    /**
     * Remove all the temporary directory
     * 
     * @return Status
     */
    public final boolean deleteTempDir() {
        File dir = new File(UpdateUtil.baseDir, UpdateUtil.tempDirName);
        File externalDir = new File(UpdateUtil.externalDir, UpdateUtil.tempDirName);

        // Becomes true once a tree is fully deleted. A throw in the first tree skips the second
        // and returns false. A throw in the second after the first succeeded still returns true.
        // It stays false when neither directory exists.
        boolean status = false;
        try {
            if(dir.exists()) {
                status = deleteRecursively(dir);
            }
            if(externalDir.exists()) {
                status = deleteRecursively(externalDir);
            }
        } catch (FileExistsException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Initialize the directory
     * 
     * @param dir
     *            The name of the directory
     * @return Status
     */
    public final boolean resetDir(String dir) {
        // Deletes the named entry under both baseDir and externalDir, with the same status rules
        // as deleteTempDir.
        File dirName = new File(UpdateUtil.baseDir, dir);
        File externaldirName = new File(UpdateUtil.externalDir, dir);
        
        boolean status = false;
        try {
            if(dirName.exists()) {
                status = deleteRecursively(dirName);
            }
            
            if(externaldirName.exists()) {
                status = deleteRecursively(externaldirName);
            }
        } catch (FileExistsException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }

        // Names ending in .zip are only removed; anything else is recreated empty in both places.
        // mkdir makes one level and its result is ignored. For example, resetDir("www") clears and
        // recreates both www folders, while resetDir("patch.zip") only deletes.
        if (!dir.endsWith(".zip")) {
            dirName.mkdir();
            externaldirName.mkdir();
        }
        return status;
    }

    /**
     * Recursively remove files
     * 
     * @param fileOrDirectory
     *            Information of a file or directory to delete
     * @return Status
     * @throws FileExistsException
     */
    private boolean deleteRecursively(File fileOrDirectory) throws FileExistsException {

        // Depth-first: children go before their parent so File.delete, which removes only empty
        // directories, can succeed. A null listFiles result is skipped and the delete below
        // decides.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if(children != null) {
                for(File child : children) {
                    deleteRecursively(child);
                }
            }
        } 
        if(fileOrDirectory.delete()) {
            return true;
        } else {
            // The first failed delete throws, propagating through every recursion level and
            // abandoning the remaining siblings, so this method never returns false.
            throw new FileExistsException("could not delete: " + fileOrDirectory.getName());
        }
    }

    /**
     * Checks whether there is enough space available to the file to be saved
     * 
     * @param fileSize
     *            File size to be downloaded
     * @return Bytes missing on the data partition (negative when enough space is free)
     */
    public static long getStorageDeficit(long fileSize) {
        // Measures the data partition from Environment.getDataDirectory, not baseDir, so an
        // external storage type does not change the result.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        final long neededBytes = (fileSize);
        final long availableBytes = (availableBlocks * blockSize);
        // Needed minus available. With 4096-byte blocks and 1000 free blocks (4,096,000 bytes), a
        // 5,000,000-byte file gives 904,000, a shortfall. A 1,000,000-byte file gives -3,096,000,
        // meaning room remains. A value above zero means the file does not fit.
        return -(availableBytes - neededBytes);
    }
    
    /**
     * Download patch file
     * 
     * @param downloadURL
     *            Download URL
     * @param filePath
     *            Path
     * @param fileName
     *            Filename
     * @param unzip 
     *            Wait Unzip
     */
    
    public final void downloadPatch(String downloadURL, String filePath, String fileName, ResourceUpdate.RequestPatchExcute unzip, CallBackManager callBackManager, JSONObject requestHeader, String customData){
        // mkdir creates only the last path level, so the parent of filePath must already exist.
        try {
            File downloadDir = new File(filePath);
            if (downloadDir.exists() == false) {
                downloadDir.mkdir();
            }

            // A fixed 100 ms pause on the calling thread; an interrupt during it is reported and
            // abandons the download without notifying unzip.
            Thread.sleep(100);

            URL url = new URL(downloadURL);
            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
            String requestURL = url.getProtocol() + "://" + url.getHost() + ":" + port + url.getPath();

            // get query params
            String query = url.getQuery();
            // customData is URL-encoded and joined with & after an existing query, or with ?
            // otherwise. For example, query v=1 and customData "a b" give ...?v=1&customData=a+b.
            if(query != null){
                requestURL =  requestURL + "?" + query;
                if(customData != null) {
                    requestURL =  requestURL + "&customData=" + URLEncoder.encode(customData, "UTF-8");
                }
            } else if(customData != null) {
                requestURL =  requestURL + "?customData=" + URLEncoder.encode(customData, "UTF-8");
            }

            // A fresh manager replaces the instance field on every call, so this UpdateUtil keeps
            // a reference only to its latest request.
            httpManager = new MHttpManager();
            httpManager.setCallbackManager(callBackManager);
            httpManager.setRequestMethod("GET");
            httpManager.setRequestURL(requestURL);
            httpManager.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setDownloadDestinationPath(filePath, fileName);
            httpManager.setDefaultTimeOutSeconds(10);
            
            if(requestHeader != null){
                httpManager.setRequestHeaders(requestHeader);
            }

            // Asynchronous: the method returns before the file is written, and the
            // RequestPatchExcute object receives the outcome.
            httpManager.requestAsynchronous(unzip);
        } catch (MalformedURLException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }
    }
    
    /**
     * When using the executePatch
     * @param downloadURL
     *            download URL
     * @param filePath
     *            path
     * @param fileName
     *            filename
     * @param callback
     *            download callback
     */
    public final void download(String downloadURL, String filePath, String fileName, DownloadCallback callback){
        // Builds the same GET as downloadPatch, without customData, extra headers or a
        // CallBackManager; the DownloadCallback alone receives the result. A malformed URL or
        // interrupt is reported and the callback is not called.
        try {
            File downloadDir = new File(filePath);
            if (downloadDir.exists() == false) {
                downloadDir.mkdir();
            }

            Thread.sleep(100);

            URL url = new URL(downloadURL);
            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
            String requestURL = url.getProtocol() + "://" + url.getHost() + ":" + port + url.getPath();

            // get query params
            String query = url.getQuery();
            if(query != null){
                requestURL =  requestURL + "?" + query; 
            }

            httpManager = new MHttpManager();
            httpManager.setRequestMethod("GET");
            httpManager.setRequestURL(requestURL);
            httpManager.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setDownloadDestinationPath(filePath, fileName);
            httpManager.setDefaultTimeOutSeconds(10);

            httpManager.requestAsynchronous(callback);
        } catch (MalformedURLException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }
    } 
    
    /**
     * Check the patch basic information
     * 
     * @param downloadURL
     *            download URL
     * @param callback
     *            complete handler
     * @throws JSONException
     */
    public final void requestPatchInfo(String downloadURL, ResourceUpdateIF callback) throws JSONException{
        // The Context must be an MxpActivity, since both the request start and the response
        // handling go through its runOnUiThread.
        final MxpActivity activity = (MxpActivity) context;
        
        httpManager = new MHttpManager();
        // A null or empty URL sends nothing and only asks the delegator for dialog 2 with the
        // callback; reRunR2Client is not called on this path.
        if(downloadURL == null || "".equals(downloadURL)){
            delegator.createDialog(2, null, 0, callback);
            return;
        }
        httpManager.setRequestMethod("POST");
        httpManager.setRequestURL(downloadURL);
        httpManager.setRequestHeader("Content-Type", "application/json");
        httpManager.setRequestHeader("Accept-Charset", "utf-8");
        httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
        // Five-second timeout, half the ten seconds used by the download methods.
        httpManager.setDefaultTimeOutSeconds(5);
        
        // If getValue returns null for a version, JSONObject.put removes that key, so the body
        // simply omits it.
        PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
        final String appVersion = prefManager.getValue(PrefManager.PatchKey.appVersion.name());
        final String currentPatchVersion = prefManager.getValue(PrefManager.PatchKey.currentPatchVersion.name());
        
        // device information for the patch request
        String contentData;
        JSONObject reqJson = new JSONObject();                        
        reqJson.put("platformName", DeviceUtil.getPlatformName());
        reqJson.put("platformType", DeviceUtil.getPlatformType());
        reqJson.put("platformVersion", DeviceUtil.getPlatformVersion());
        reqJson.put("deviceModel", DeviceUtil.getDeviceModel());
        reqJson.put("appVersion", appVersion);
        reqJson.put("appId", MxpBaseProperties.appId);
        reqJson.put("currentPatchVersion", currentPatchVersion);
        contentData = reqJson.toString();
        
        if(contentData != null)
            httpManager.setBodyData(contentData);
        
        Listeners.RequestCallback requestCallback = new Listeners.RequestCallback() {
            
            @Override
            public void requestSuccessed(final HashMap<?, ?> header) {
                // Handling moves to the UI thread because it reads the web view URL and opens
                // dialogs through the delegator.
                activity.runOnUiThread(() -> {
                    JSONObject jsonObj = new JSONObject();
                    Object theValue;
                    try {
                        // This initial value is never used, because the branch without a
                        // responseCode header returns before reaching it.
                        int httpRspCd = 900;
                        if (header.containsKey("responseCode")) {
                            theValue = header.get("responseCode");
                            // A non-numeric code makes parseInt throw into the Throwable catch,
                            // which reports it and restarts the client without notifying callback.
                            httpRspCd = Integer.parseInt(theValue.toString());
                            if (!HttpUtil.isSuccessHttpCode(httpRspCd)) {
                                // Unsuccessful response: reload the main page if nothing is shown yet
                                String url = delegator.getAppView().getUrl();
                                // A view that shows nothing yet (null or about:blank) gets the
                                // main page reloaded instead of a failure report; otherwise the
                                // caller receives code 100 through notifyFailure.
                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                } else {
                                    notifyFailure(callback);
                                }

                                // reRunR2Client runs on every error and no-patch exit. It does not
                                // run when patches are passed to the delegator, or when a
                                // successful header lacks a response key, which ends the handler
                                // silently.
                                delegator.reRunR2Client(); 
                                return;
                            }
                        } else {
                            // No response code: reload the main page if nothing is shown yet
                            String url = delegator.getAppView().getUrl();
                            if (url == null || "about:blank".equals(url)) {
                                reloadPage();
                            } else {
                                notifyFailure(callback);
                            }
                        	
                            delegator.reRunR2Client();
						
                            return;
                        }
                        if (header.containsKey("response")) {
                            // success
                            theValue = header.get("response");
                            String content = theValue.toString();
                            // An empty body reloads a blank view but, unlike the other failure
                            // branches, sends no callback at all.
                            if (content == null || "".equals(content)) {
                                // Empty response: reload the main page if nothing is shown yet
                                String url = delegator.getAppView().getUrl();
                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                } 
                                
                                delegator.reRunR2Client();
                                return;
                            }
                            
                            // Expected shape:
                            // {"body":{"appPatch":{"patchCount":"2","ignoreConfirm":"Y","patchInformation":[...]}}}.
                            // A missing body or appPatch sends code 500 rather than 100.
                            JSONObject appPatch = new JSONObject(content);
                            if(appPatch.has("body")) {
                                JSONObject body = appPatch.getJSONObject("body");
                                
                                if( body.has("appPatch") ) {
                                    appPatch = body.getJSONObject("appPatch");
                                } else {
                                    // No patch information in the body
                                    String url = delegator.getAppView().getUrl();
                                    if (url == null || "about:blank".equals(url)) {
                                        reloadPage();
                                    }
                                    if(callback != null) callback.sendFailCallback(500);
                                    
                                    delegator.reRunR2Client();
                                    
                                    return;
                                }
                                
                            } else {
                                // Response has no "body" object
                                String url = delegator.getAppView().getUrl();
                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                }
                                if(callback != null) callback.sendFailCallback(500);
                                
                                delegator.reRunR2Client();
                                
                                return;
                            }
                            
                            // getString coerces a JSON number, so the count may arrive as 2 or
                            // "2". A missing key or a non-integer string throws into the Throwable
                            // catch.
                            int patchCount = Integer.parseInt(appPatch.getString("patchCount"));
                            boolean ignoreConfirm = false;
                            if (appPatch.has("ignoreConfirm")) {
                                theValue = appPatch.getString("ignoreConfirm");
                                String flag = theValue.toString();
                                // Only a value that is Y after uppercasing, such as "y", skips
                                // confirmation; "yes" or "true" do not.
                                flag = flag.toUpperCase(Locale.ENGLISH);
                                if ("Y".equals(flag))
                                    ignoreConfirm = true;
                            }
                            
                            // A zero or negative count counts as success with 0 patches, sent
                            // through sendSuccessCallback(0).
                            if (patchCount <= 0) {
                                // No patches to apply
                                String url = delegator.getAppView().getUrl();
                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                }
                                if(callback != null) callback.sendSuccessCallback(0);
                                
                                delegator.reRunR2Client();
                                return;
                            }
                            JSONArray patchList = appPatch.getJSONArray("patchInformation");
                            // With ignoreConfirm the list goes straight to the delegator;
                            // otherwise dialog 1 asks first. Both receive the same count and
                            // callback.
                            if (ignoreConfirm)
                                delegator.ignoreConfirm(patchList, patchCount, callback);
                            else {
                                delegator.createDialog(1, patchList, patchCount, callback);
                            }
                        }

                    } catch (Throwable e) {
                        // Any error thrown inside the UI task, including JSON and parse errors,
                        // ends here; it is reported and the client restarted, but callback is not
                        // told.
                        MXPReportHandler.getInstance().reportException(e);
                        e.printStackTrace();
                        delegator.reRunR2Client();
                    }
                });
            }

            @Override
            public void requestFailed(final HashMap<?, ?> header) {
                // Transport failures follow the same rule as a bad status code: reload a blank
                // view, else send failure code 100, then restart the client.
                activity.runOnUiThread(() -> {
                    // Request failed: reload the main page if nothing is shown yet
                    String url = delegator.getAppView().getUrl();
                    if (url == null || "about:blank".equals(url)) {
                        reloadPage();
                    } else {
                        notifyFailure(callback);
                    }
                    
                    delegator.reRunR2Client();
                });
            }

            @Override
            public void requestReceiveDataSize(final HashMap<?, ?> header, int allreadyReceiveSize, int totalReceiveSize,
                    int progress) {
                // unused
            }

            @Override
            public void requestSendDataSize(final HashMap<?, ?> header, int allreadySendSize, int totalUploadSize,
                    int progress) {
                // unused
            }
        };
        
        // The Runnable reads the httpManager field when it runs on the UI thread, not when it is
        // posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                httpManager.requestAsynchronous(requestCallback);
            }
        });
    }
    
    /**
     * Sends code 100 to a non-null callback; the response-body failures in requestPatchInfo send
     * 500 directly instead.
     */
    private static void notifyFailure(ResourceUpdateIF callback) {
        if(callback != null) callback.sendFailCallback(100);
    }
    
    /**
     * Send the patch basic information
     * 
     * @param downloadURL
     *            download URL
     * @param requestPatchInformation
     *            Class of a request for patch information
     * @param callBackManager
     *            Callback Manager to handle the result of the request
     * @param requestHeader
     *            Request header
     * @param contentData
     *            body
     * @return Status
     * @throws JSONException
     */
    public final boolean postRequest(String downloadURL, ResourceUpdate.RequestPatchInformation requestPatchInformation,
            CallBackManager callBackManager, JSONObject requestHeader, String contentData) throws JSONException {
        // Returns true once the request is posted to the UI thread, not when it succeeds. A null
        // or empty URL returns false and sends nothing.
        httpManager = new MHttpManager();
        httpManager.setCallbackManager(callBackManager);

        if (downloadURL != null && !"".equals(downloadURL)) {
            httpManager.setRequestMethod("POST");
            httpManager.setRequestURL(downloadURL);
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setRequestHeader("Accept-Charset", "UTF-8");
            httpManager.setRequestHeader("Content-Type", "application/json");
            
            if (requestHeader != null) {
                httpManager.setRequestHeaders(requestHeader);
            }

            if(contentData != null) httpManager.setBodyData(contentData);
            
            // Patch request data; replaces the body set above
            PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
            
            
            final String appVersion = prefManager.getValue(PrefManager.PatchKey.appVersion.name());
            final String currentPatchVersion = prefManager.getValue(PrefManager.PatchKey.currentPatchVersion.name());
            JSONObject body = new JSONObject();                        
            // Unlike requestPatchInfo, platformName is the literal "android" here, and the
            // caller's contentData travels inside this body as customData.
            body.put("platformName", "android");
            body.put("platformType", DeviceUtil.getPlatformType());
            body.put("platformVersion", DeviceUtil.getPlatformVersion());
            body.put("deviceModel", DeviceUtil.getDeviceModel());
            body.put("appVersion", appVersion);
            body.put("appId", MxpBaseProperties.appId);
            body.put("currentPatchVersion", currentPatchVersion);

            // A null contentData is sent as the string "null", not JSON null, so the body always
            // carries a customData field.
            if(contentData != null)
                body.put("customData", contentData);
            else
                body.put("customData", "null");

            httpManager.setBodyData(body.toString());
            
            
            // The cast requires an MxpActivity context; any other Context makes it throw
            // ClassCastException to the caller.
            MxpActivity activity = (MxpActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    httpManager.requestAsynchronous(requestPatchInformation);
                }
            });
            return true;
        }
        return false;
    }
    

    /**
     * Decode a file
     *
     * @param des
     *            Decryptor to use
     * @param fileDec
     *            The file to be decoded
     * @param fileDesc
     *            The decoded file
     * @throws InvalidKeyException
     *             The key is invalid
     * @throws NoSuchAlgorithmException
     *             The cipher algorithm is not available
     */
    public static void decryptFile(FileDecryptor des, File fileDec, File fileDesc)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, IOException, NullPointerException, MXPCreCommonException {
        // Reads fileDec and writes the result to fileDesc through the given decryptor; every
        // declared exception passes straight to the caller.
        des.decryptFile(fileDec, fileDesc);
    }

    /**
     * Extracts the patch resources in a new thread
     * 
     * @param patchName
     *            Name of the patch
     * @param callback
     *            Complete handler
     */
    
    public final void unzipInBackground(final String patchName, final ResourceUpdate.RequestPatchExcute callback) {
        // Does the same work as UnzipThread, but errors reach the command's callbackContext as a
        // JSON object instead of a status listener.
        final UpdateUtil updateUtil = this;
        Thread thread = new Thread() {
            @Override
            public void run() {
                ZipExtractor zipUtil = new ZipExtractor();
                // The archive path uses the internal files directory, while the destination is
                // baseDir/www, so both can differ for non-file storage types.
                File zipFile = updateUtil.getFileInFilesDir(tempDirName + File.separator + patchName);
                File zipExtractDir = new File(baseDir, wwwDirName);
                try {
                    zipUtil.unzipAll(zipFile, zipExtractDir, callback);
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    e.printStackTrace();
                    JSONObject error = new JSONObject();
                    try {
                        error.put("code", 300);
                        // The message is resolved by resource name. A JSONException while building
                        // the error is only reported, and the caller then gets no error callback.
                        StringResolver strResource = StringResolver.getInstance();
                        String rUpdateErrUnzip = strResource.resolveStringResource("mxp_resourceupdate_error_unzip");
                        error.put("message", rUpdateErrUnzip);
                        // Unzip errors reach the caller as code 300 with a localized message.
                        callback.callbackContext.error(error);
                    } catch (JSONException e1) {
                        MXPReportHandler.getInstance().reportException(e1);
                        e1.printStackTrace();
                    }
                }
            }
        };
        // As a daemon, this thread does not keep the JVM alive once every non-daemon thread has
        // ended.
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Uses the static delegator, so calling this before any delegator-taking constructor throws
     * NullPointerException.
     */
    public static void reloadPage() {
        delegator.loadPage(true, true);
    }
    
    /**
     * Copy all asset files under the given path into the base directory
     * @param arrPath
     * @throws IOException
     */
    public final void copyAssets(String arrPath) throws IOException {
        // AssetManager.list returns no entries for a plain file, so an empty list is copied as a
        // file and a non-empty one is treated as a directory and recursed.
        AssetManager assetManager = context.getAssets();

        String[] files = assetManager.list(arrPath);
        if(files.length == 0) {
            // The target mirrors the asset path under baseDir, for example www/index.html becomes
            // baseDir/www/index.html. Its parent must exist, which the directory branch ensures
            // when recursion starts from a folder.
            String details = baseDir.toString() + "/" + arrPath;
            InputStream istr = null;
            OutputStream os = null;
            try {

                istr = assetManager.open(arrPath); // read the asset file
                os = new FileOutputStream(details); // copy it to the same path under the base directory

                // Copies in 1 KB chunks until read returns -1, writing only the bytes actually
                // read each time.
                byte[] buffer = new byte[1024];
                for(int length = istr.read(buffer); length != -1; length = istr.read(buffer)) {
                    os.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // Reported, then rethrown so the caller still sees the failure; a partly written
                // target file stays in place.
                MXPReportHandler.getInstance().reportException(e);
                throw e;
            } finally {
                // Each stream closes in its own try, so a failure closing the input still lets the
                // output close; close errors are logged and reported, not thrown.
                if(istr != null) {
                    try {
                        istr.close();
                    } catch(IOException e) {
                        LogUtil.log(logTag, "resource update copy file error");
                        LogUtil.log(logTag, e);
                        MXPReportHandler.getInstance().reportException(e);
                    }
                }
                if(os != null) {
                    try {
                        os.close();
                    } catch(IOException e) {
                        LogUtil.log(logTag, "resource update copy file error");
                        LogUtil.log(logTag, e);
                        MXPReportHandler.getInstance().reportException(e);
                    }
                }
            }
        } else {
            String details = baseDir.toString() + "/" + arrPath;
            File fDetail = new File(details);
            // mkdir creates one level; parents exist because recursion walks top-down from the
            // starting path.
            if(fDetail.exists() == false){
                fDetail.mkdir();
            }
            // Each child path is joined with "/", the separator asset paths use, and copied with
            // the same file-or-directory test.
            for(int i=0; i<files.length; i++){
                copyAssets(arrPath + "/" + files[i]);
            }
        }
    }
    
}
