/*
 * Runs one HTTP exchange at a time over OkHttp. Callers set the URL or host parts, method,
 * headers, body, timeout, upload files or form values, or a download destination through setters,
 * then call requestAsynchronous or requestSynchronous. When upload data is present the request
 * goes out as a multipart form with progress reporting; otherwise the body is sent as raw bytes,
 * and either way the call is enqueued with this object as OkHttp's Callback. onResponse and
 * onFailure fill the shared resultMap with a responseCode, status, headers and a body or saved
 * file path, keep cookies through SessionManager, and pass the map to the
 * Listeners.RequestCallback. requestCommCancel sets bCommCancel and cancels the current call; the
 * failure and download paths reset the flag afterwards.
 */
package com.wellevel.mxp.module.comm.http;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MHttpManager implements HttpRequest, Callback {
    private static final String TAG = "MHttpManager";
    private Listeners.RequestCallback httpCallBack = null;//콜백 리스너
    private String method;//REST_API Method
    private String requestUrl = null;//Request URL
    private String requestUri = null;//Request URI
    private String bodyData = null;//Request Body Data
    private String requestDomain = null;//Request Domain
    private String requestPort = null;//Request PORT
    private HashMap<String, String> headers = null;         //Header

    /**
     * Id passed back with every upload and download progress callback. It stays -1 unless one of
     * the id-taking setters has been called.
     */
    private int uniqueId = -1;
    private String strDownloadFilePath = null;//Download File Path
    private String strDownloadFileName = null;//Download File Name
    /**
     * The path, name, key and mime-type lists are parallel: index i of each describes the same
     * upload file. requestUpload walks them by the size of fileNameList.
     */
    private ArrayList<String> filePathList = new ArrayList<>();// Upload File Path
    private ArrayList<String> fileNameList = new ArrayList<>();// Upload File Name
    private ArrayList<String> fileKeyList = new ArrayList<>();  // Upload File Key
    private ArrayList<String> mimeTypeList = new ArrayList<>();   //mime-type list
    /**
     * Plain form fields that are sent as multipart parts ahead of any files.
     */
    private final List<UploadValue> uploadValues = new ArrayList<>();//Upload Values

    /**
     * A single map is reused for every request on this instance. Each result and progress callback
     * receives this same object, and requestAsynchronous clears it.
     */
    HashMap<String, Object> resultMap = new HashMap<>();
    private CallBackManager callbackManager;// 콜백 매니저
    /**
     * Checked by the upload part loops and the download copy loop. When set, onFailure reports
     * code 5 instead of classifying the exception.
     */
    public boolean bCommCancel = false; //통신 중단 값

    OkHttpClient client;
    /**
     * Holds the call most recently enqueued, so that requestCommCancel can cancel it.
     */
    private Call okHttpCall;

    /**
     * Delegates each check to the platform's default HttpsURLConnection hostname verifier in place
     * of OkHttp's own.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * The client is chosen from the global verifyHostName flag. setDefaultTimeOutSeconds later
     * derives a new client from this one, so the verifier choice is kept.
     */
    public MHttpManager() {
        // SSL 인증서 쓰지 않고 통신시
        if (MxpBaseProperties.verifyHostName) {
            client = new OkHttpClient().newBuilder()
                    .hostnameVerifier(DEFAULT_HOSTNAME_VERIFIER).build();
        } else {
            client = new OkHttpClient();
        }

        headers = new HashMap<>();
    }

    /**
     * Returns the quoted filename from an attachment header. For example, attachment;
     * filename="report.pdf" gives report.pdf. An unquoted filename or any other form gives null.
     */
    private String parseContentDisposition(String contentDisposition) {
        try {
            Pattern regex = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
            Matcher regexMatcher = regex.matcher(contentDisposition);
            if (regexMatcher.find()) {
                return regexMatcher.group(1);
            }
        } catch (IllegalStateException ex) {
            MXPReportHandler.getInstance().reportException(ex);
        }
        return null;
    }

    /**
     * Maps the exception to a responseCode: a SocketException without cancel gives 4, a cancel
     * gives 5 whatever the exception, FileNotFoundException gives 1, SocketTimeoutException gives
     * 2 and anything else gives 3. The exception message becomes the response.
     */
    @Override
    public void onFailure(Call call, final IOException e) {
        LogUtil.log(TAG, "Callback().onFailure() : ");
        LogUtil.log(TAG, e);
        LogUtil.log(TAG, e.getMessage());

        // The cancel check must run before the type checks. A call cancelled through
        // requestCommCancel reaches this method with an IOException, and it must come out as 5
        // rather than 3 or 4.
        if (e instanceof SocketException && !bCommCancel) {
            resultMap.put("responseCode", 4);
        } else if (bCommCancel || e instanceof FileNotFoundException) {
            if (bCommCancel) {
                resultMap.put("responseCode", 5);//Canceled by User
            } else {
                resultMap.put("responseCode", 1);  // Response 상태 코드
            }
        } else if (e instanceof SocketTimeoutException) {
            resultMap.put("responseCode", 2);
        } else {
            resultMap.put("responseCode", 3);  // Response 상태 코드
        }
        resultMap.put("response", e.getMessage());// Response Body Data

        // Cleared here so that a cancel does not carry over and mark the next request on this
        // instance as cancelled.
        bCommCancel = false;

        // Deletes any partly written download at the path that onResponse would have used.
        if (isDownload()) {
            LogUtil.log(TAG, "Callback().onFailure() : isDownload() is true");
            String strFileName = createDownloadFileName();
            deleteFile(strFileName);
        }
        httpCallBack.requestFailed(resultMap);
    }

    /**
     * Fills resultMap with the parsed headers and the HTTP code as both status and responseCode.
     * In download mode it streams the body to the destination; otherwise it reads the body as a
     * string into response. It then reports success, even when a download error has replaced
     * responseCode with 6.
     */
    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        LogUtil.log(TAG, "Callback().onResponse() : status=" + response.code());

        // Response Header Data 파싱
        resultMap.put("header", parseResponseHeader(response));
        resultMap.put("status", response.code());  // Response 상태 코드
        resultMap.put("responseCode", response.code());  // Response 상태 코드

        // Must run after the header entry is stored, because handleCookies reads resultMap's
        // header map.
        handleCookies(response, resultMap);

        String responseBody = "";// Response Body 를 String 타입으로 받음
        ResponseBody body = response.body();

        // 다운로드 여부 체크
        if (isDownload()) {
            LogUtil.log(TAG, "Callback().onResponse() : isDownload()");
            if (body != null) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = body.byteStream();

                    // OutputStream 생성
                    String fileName = "unknown";
                    // If no usable filename is found, targetFileName stays "unknown".
                    if (response.headers().toMultimap().containsKey("Content-Disposition")) {
                        String tempFileName = parseContentDisposition(response.header("Content-Disposition"));
                        if (!"".equals(tempFileName) && tempFileName != null) {
                            fileName = tempFileName;
                        }
                    }
                    LogUtil.log(TAG, "Callback().onResponse() : fileName=" + fileName);
                    resultMap.put("targetFileName", fileName);
                    // An empty destination name (allowed by isDownload) falls back to the last
                    // segment of the server's filename. For example, reports/a.pdf gives a.pdf.
                    if (strDownloadFileName.isEmpty()) {
                        strDownloadFileName = new File(fileName).getName();
                    }
                    String strFileName = createDownloadFileName();

                    output = createFileOutputStream(strFileName);

                    // A null stream from the content resolver skips copying and sets code 6. The
                    // cancel check below still runs.
                    if (output != null) {
                        long contentLength = body.contentLength();
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        LogUtil.log(TAG, "Callback().onResponse() : bCommCancel=" + bCommCancel);
                        // Reads in 1 KB chunks and reports progress after each one. The long
                        // totals go through a string into int. A chunk that is read after a cancel
                        // is not written.
                        while ((count = input.read(data)) != -1 && !bCommCancel) {
                            total += count;

                            output.write(data, 0, count);
                            output.flush();

                            // 다운로드 진행률 callback 호출
                            httpCallBack.requestReceiveDataSize(resultMap, uniqueId,
                                    Integer.parseInt(total + ""), Integer.parseInt(contentLength + ""));
                        }
                    } else {
                        fileDownloadError();
                    }

                    // On cancel the partial file is removed and code 6 is set. Otherwise body
                    // holds the destination path or URI string.
                    if (bCommCancel) {
                        fileDownloadError();
                        deleteFile(strFileName);
                    } else {
                        if (output != null) {
                            resultMap.put("body", strFileName);
                        }
                    }

                    // Clearing both fields turns download mode off for any later request on this
                    // instance.
                    strDownloadFilePath = null;
                    strDownloadFileName = null;
                } catch (IOException e) {
                    LogUtil.log(TAG, e);
                    fileDownloadError();
                    if (output != null) {
                        deleteFile(createDownloadFileName());
                    }
                } finally {
                    // Runs on every outcome of the copy, so a cancel made during the download does
                    // not affect the next request.
                    bCommCancel = false;

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                // A response without a body is reported as download error 6 through
                // requestSuccessed.
                fileDownloadError();
            }
        } else {
            LogUtil.log(TAG, "Callback().onResponse() : Not isDownload()");
            if (body != null) {
                try {
                    responseBody = body.string();// Response Body 를 String 타입으로 받음
                } catch (IOException e) {
                    // A failed body read is reported through onFailure and returns early, so
                    // requestSuccessed is not also called.
                    onFailure(call, e);
                    return;
                }
            }
            LogUtil.log("OK_HTTP", "responseBody : " + responseBody);
            resultMap.put("response", responseBody);// Response Body Data
        }

        // call Callback Function
        if (httpCallBack != null) {
            httpCallBack.requestSuccessed(resultMap);
        }
    }

    /**
     * Stores cookies only when the parsed header map has a set-cookie entry. The full list comes
     * from response.headers("Set-Cookie") because parseResponseHeader keeps one value per name.
     * For example, with headers a=1 and b=2 the map holds one value, but both cookies are stored
     * under the request URL.
     */
    private void handleCookies(Response response, HashMap<String, Object> resultMap) {
        HashMap<String, String> responseHeader = (HashMap<String, String>) resultMap.get("header");
        String cookieValue = null;
        if (responseHeader != null) {
            cookieValue = responseHeader.get("set-cookie");
        }
        // 쿠키 값은 로그에 남기지 않음
        LogUtil.log(TAG, "Callback().onResponse() : cookieValue=" + (cookieValue != null ? "<hidden>" : "null"));
        if (cookieValue != null) {
            ArrayList<String> cookieList = new ArrayList<>();
            cookieList.addAll(response.headers("Set-Cookie"));
            LogUtil.log(TAG, "Callback().onResponse() : response.request().url().toString()=" + response.request().url());
            SessionManager.setCookies(response.request().url().toString(), cookieList);
        }
    }

    /**
     * content/file URI 는 SAF 권한 URI 로, 그 외 경로는 파일로 OutputStream 생성
     */
    private OutputStream createFileOutputStream(String strFileName) throws IOException {
        OutputStream output;
        // Strings starting with content or file are opened as URIs through the ContentResolver. If
        // a persisted permission URI decodes to exactly this string, that granted URI is used
        // instead of the parsed one.
        if (strFileName.startsWith("content") || strFileName.startsWith("file")) {
            Context currentContext = MXPApplication.getContext();

            Uri mUri = Uri.parse(Uri.decode(strFileName));
            ContentResolver cr = currentContext.getContentResolver();
            List<UriPermission> list = cr.getPersistedUriPermissions();
            for (UriPermission uriPermission : list) {
                if (strFileName.equals(Uri.decode(uriPermission.getUri().toString()))) {
                    mUri = uriPermission.getUri();
                }
            }
            output = cr.openOutputStream(mUri);
        } else {
            output = new FileOutputStream(strFileName);
        }
        return output;
    }

    /**
     * Joins the path, a slash and the name. For example, /data/dl with a.pdf gives /data/dl/a.pdf,
     * and /data/dl/ with a.pdf gives the same, because no extra slash is added after a trailing
     * one. A null path gives a string that starts with /.
     */
    private String createDownloadFileName() {
        return "" + (strDownloadFilePath == null ? "" : strDownloadFilePath)
                + (strDownloadFilePath != null && strDownloadFilePath.endsWith("/") ? "" : "/")
                + (strDownloadFileName != null ? strDownloadFileName : "");
    }

    /**************************************************Method**************************************************/
    private void fileDownloadError() {
        // Only records code 6 in resultMap. The caller decides which callback to fire, and
        // onResponse still reports it as success.
        resultMap.put("responseCode", 6);
        resultMap.put("response", "File download error");
    }

    /**
     * File Not Fount 에러 Result 에 삽입
     */
    private void fileNotFoundError() {
        // Like fileDownloadError, this does not invoke any callback.
        resultMap.put("responseCode", 1);
        resultMap.put("response", "File not found");
    }

    /**
     * Invalid Argument 에러 Result 에 삽입
     */
    private void invalidArgumentError() {
        resultMap.put("responseCode", 11);
        resultMap.put("response", "Invalid argument provided");
        // Unlike the other error helpers, this one fires requestFailed itself, so callers must not
        // call it again.
        httpCallBack.requestFailed(resultMap);
    }

    /**********************************************Interface Method********************************************/
    @Override
    public void setCallbackManager(CallBackManager newCallbackManager) {
        callbackManager = newCallbackManager;
    }

    @Override
    public void setRequestHost(String newRequestDomain, String newRequestPort) {
        this.requestDomain = newRequestDomain;
        this.requestPort = newRequestPort;
    }

    @Override
    public void setRequestMethod(String newMethod) {
        this.method = newMethod;
    }

    public void setRequestHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Each value is stored through its toString. A key that fails to read is reported and skipped
     * while the rest are still set.
     */
    @Override
    public void setRequestHeaders(JSONObject headerJson) {
        Iterator<String> keys = headerJson.keys();
        String key;
        while (keys.hasNext()) {
            try {
                key = keys.next();
                setRequestHeader(key, headerJson.get(key).toString());
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportException(e);
            }
        }
    }

    @Override
    public void setRequestURL(String newRequestUrl) {
        this.requestUrl = newRequestUrl;
    }

    @Override
    public void setRequestURI(String newRequestUri) {
        this.requestUri = newRequestUri;
    }

    @Override
    public void setBodyData(String newBodyData) {
        this.bodyData = newBodyData;
    }

    /**
     * 1000 이상이면 Millisecond 로 보고 Second 로 변환하여 Timeout 설정
     */
    @Override
    public void setDefaultTimeOutSeconds(int defaultTimeOutSeconds) {
        // Values of 1000 or more are treated as milliseconds and use integer division. For
        // example, 30000 gives 30, 1500 gives 1 and 999 stays 999 seconds. The same value is
        // applied to connect, read and write.
        if (1000 <= defaultTimeOutSeconds) {
            defaultTimeOutSeconds = defaultTimeOutSeconds / 1000;//변환 : Millisecond -> Second
        }

        // newBuilder keeps the current client's settings, including the hostname verifier, and
        // only replaces the timeouts.
        client = client.newBuilder()
                .connectTimeout(defaultTimeOutSeconds, TimeUnit.SECONDS)
                .readTimeout(defaultTimeOutSeconds, TimeUnit.SECONDS)
                .writeTimeout(defaultTimeOutSeconds, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void setDownloadDestinationPath(String newDownloadFilePath, String newDownloadFileName) {
        setDownloadDestinationPath(uniqueId, newDownloadFilePath, newDownloadFileName);
    }

    /**
     * A non-blank path with a non-null name makes isDownload true for the next request.
     */
    public void setDownloadDestinationPath(int uniqueId, String newDownloadFilePath, String newDownloadFileName) {
        this.uniqueId = uniqueId;
        this.strDownloadFilePath = newDownloadFilePath;
        this.strDownloadFileName = newDownloadFileName;
    }

    public void setUploadFile(String newUploadFilePath, String newUploadFileName, String newUploadFileKey) {
        setUploadFile(uniqueId, newUploadFilePath, newUploadFileName, newUploadFileKey, null);
    }

    @Override
    public void setUploadFile(String newUploadFilePath, String newUploadFileName, String newUploadFileKey, String newMimeType) {
        setUploadFile(uniqueId, newUploadFilePath, newUploadFileName, newUploadFileKey, newMimeType);
    }

    public void setUploadFile(int uniqueId, String newUploadFilePath, String newUploadFileName, String newUploadFileKey, String newMimeType) {
        // Mime Type 이 빈 값일 경우 파일 경로로 추정, 실패 시 기본값 사용
        if (newMimeType == null || newMimeType.isEmpty()){
            // The mime type is guessed from path + separator + name. If that fails,
            // application/octet-stream is used, so mimeTypeList never receives null from this
            // method.
            newMimeType = FileUtils.getMimeType(newUploadFilePath + File.separator + newUploadFileName);
            if (newMimeType == null) {
                newMimeType = "application/octet-stream";
            }
        }
        // Each call appends one entry to all four lists, which keeps them index-aligned.
        this.uniqueId = uniqueId;

        this.filePathList.add(newUploadFilePath);
        this.fileNameList.add(newUploadFileName);
        this.fileKeyList.add(newUploadFileKey);
        this.mimeTypeList.add(newMimeType);
    }

    public void setUploadFiles(ArrayList<String> newUploadFilePathList, ArrayList<String> newUploadFileNameList, ArrayList<String> newUploadFileKeyList,  ArrayList<String> newMimeType) {
        setUploadFiles(uniqueId, newUploadFilePathList, newUploadFileNameList, newUploadFileKeyList, newMimeType);
    }

    /**
     * Stores the caller's list objects themselves in place of the current ones, so later
     * setUploadFile calls append to those lists. The four lists must be the same length and
     * aligned.
     */
    public void setUploadFiles(int uniqueId, ArrayList<String> newUploadFilePathList, ArrayList<String> newUploadFileNameList, ArrayList<String> newUploadFileKeyList,  ArrayList<String> newMimeType) {
        this.uniqueId = uniqueId;
        this.filePathList = newUploadFilePathList;
        this.fileNameList = newUploadFileNameList;
        this.fileKeyList = newUploadFileKeyList;
        this.mimeTypeList = newMimeType;
    }

    @Override
    public void setUploadValue(String key, String value) {
        this.uploadValues.add(new UploadValue(key, value));
    }

    /**
     * Besides setting the flag, cancelling the enqueued call makes OkHttp report it through
     * onFailure, where it becomes code 5.
     */
    @Override
    public void requestCommCancel() {
        bCommCancel = true;
        if (okHttpCall != null) {
            okHttpCall.cancel();
        }
    }

    /**************************************************Util Method*************************************************/

    /**
     * RestAPI 에서 지정하는 Method Type 을 Setting 함.
     */
    private Request.Builder setMethod(Request.Builder requestBuilder, RequestBody body) {
        LogUtil.log(TAG, "setMethod() : this.method=" + this.method);
        // Method names match case-insensitively. GET drops the body, while POST, PUT and DELETE
        // send it.
        if ("GET".equalsIgnoreCase(method)) {
            return requestBuilder.get();
        } else if ("POST".equalsIgnoreCase(method)) {
            return requestBuilder.post(body);
        } else if ("PUT".equalsIgnoreCase(method)) {
            return requestBuilder.put(body);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            return requestBuilder.delete(body);
        }
        // Any other method name ends up here. OkHttp rejects an empty method with
        // IllegalArgumentException, and the request paths catch that and report code 11.
        return requestBuilder.method("", null);
    }

    /**
     * RestAPI 에서 지정하는 Header Key 값 Setting 함
     * @return Request.Builder
     */
    private Request.Builder setHeader(Request.Builder requestBuilder) {
        Request.Builder builder = requestBuilder;
        // Headers are added with addHeader in HashMap order, with one value per key, as stored by
        // setRequestHeader.
        Iterator<Map.Entry<String, String>> headerIterator = headers.entrySet().iterator();
        while (headerIterator.hasNext()) {
            Map.Entry<String, String> headerEntry = headerIterator.next();
            builder = builder.addHeader(headerEntry.getKey(), headerEntry.getValue());
            LogUtil.log(TAG, "setHeader() : headerEntry.getKey()=" + headerEntry.getKey() + ", headerEntry.getValue()=" + headerEntry.getValue());
        }
        return builder;
    }

    /**
     * requestUrl 이 있으면 그대로, 없으면 domain/port + uri 값을 String 형태로 조합하여 return
     */
    private String getUrl(){
        LogUtil.log(TAG, "getUrl() : this.requestUrl=" + this.requestUrl + ", this.requestDomain=" + this.requestDomain
                + ", this.requestPort=" + this.requestPort + ", ");
        // A non-empty full URL overrides the domain, port and URI fields.
        if (requestUrl != null && !requestUrl.isEmpty()) {
            return requestUrl;
        }
        
        // A port that is null, empty or "-1" is left out. For example, domain D, port "8080" and
        // URI /a give D:8080/a, while port "-1" gives D/a.
        if (requestPort == null || "".equals(requestPort) || "-1".equals(requestPort)){
            return requestDomain + requestUri;
        }
        return requestDomain + ":" + requestPort + requestUri;
    }

    /**
     * 현재 등록되어있는 Cookie 값을 추가함
     * @return Request.Builder
     */
    private Request.Builder addHeader(Request.Builder requestBuilder, String requestUrl){
        Request.Builder builder = requestBuilder;
        LogUtil.log(TAG, "addHeader() : url=" + requestUrl);
        // Looks up cookies for the exact URL that the request will use. getRequest sets this URL
        // just before the call.
        String strCookie = SessionManager.getCookie(requestUrl);
        if (strCookie!=null) {
            // 쿠키 값은 로그에 남기지 않음
            LogUtil.log(TAG, "addHeader() : strCookie=<hidden>");
            builder.addHeader("Cookie", strCookie);
        }

        return builder;
    }

    /**
     * Response Header 파싱하여 HashMap 으로 Return
     * @return HashMap
     */
    private HashMap<String, String> parseResponseHeader(Response response) {

        // Header names with several values keep only the last one, because each put overwrites the
        // previous value. The set-cookie value is masked in the log.
        HashMap<String, String> mapHeader = new HashMap<String, String>();
        for (final Map.Entry<String, List<String>> entryMap : response.headers().toMultimap().entrySet()) {
            for (final String value : entryMap.getValue()) {
                if (entryMap.getKey() != null && value != null) {
                    LogUtil.log(TAG, "parseResponseHeader() : entryMap.getKey()=" + entryMap.getKey() + ", value=" + ("set-cookie".equals(entryMap.getKey()) ? "<hidden>" : value));
                    mapHeader.put(entryMap.getKey(), value);
                }
            }
        }

        return mapHeader;
    }

    /**
     * Upload 처리를 위한 Param 값 확인
     */
    private boolean isUpload() {
        // Upload mode needs all four file lists to be non-empty, or at least one form value. With
        // form values only, a multipart request with no file parts is sent.
        return (!filePathList.isEmpty() && !fileNameList.isEmpty() && !fileKeyList.isEmpty() && !mimeTypeList.isEmpty()) || !uploadValues.isEmpty();
    }

    /**
     * Download 처리를 위한 Param 값 확인
     */
    private boolean isDownload() {
        // A blank path or a null name disables download mode, but an empty name is accepted.
        if (strDownloadFilePath != null && !strDownloadFilePath.trim().isEmpty() && strDownloadFileName != null) {
            return true;
        }
        return false;
    }

    /**
     * The result of delete is not checked.
     */
    private void deleteFile(String strFileName) {
        File file = new File(strFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 타 클래스에서 사용할 Request 빌드
     * @throws IllegalArgumentException
     */
    private Request getRequest(Request.Builder requestBuilder, RequestBody body) throws IllegalArgumentException {
        // The steps run in this order: method and body, then the configured headers, then the URL,
        // then the cookie header for that URL. Both url() with an unparseable URL and the method
        // fallback throw IllegalArgumentException to the caller.
        requestBuilder = setMethod(requestBuilder, body);
        requestBuilder = setHeader(requestBuilder);

        String url = getUrl();
        requestBuilder = addHeader(requestBuilder.url(url), url);

        return requestBuilder.build();
    }

    /**********************************************Request Method***********************************************/
    /**
     * Upload 처리를 위한 Method
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IllegalArgumentException
     */
    private void requestUpload() throws UnsupportedEncodingException, FileNotFoundException, IllegalArgumentException {
        //Upload Request 생성
        MultipartBody.Builder builder = new MultipartBody.Builder("-------MxpFormBoundary")
                .setType(MultipartBody.FORM);

        //Upload Value 삽입
        for (UploadValue uploadValue :uploadValues) {
            if (!bCommCancel) {
                LogUtil.log(TAG, "uploadValue.getKey()=" + uploadValue.getKey() + ", uploadValue.getValue()=" + uploadValue.getValue());
                builder.addFormDataPart(uploadValue.getKey(), uploadValue.getValue());
            }
        }

        Uri mUri = null;
        // The loop stops adding files as soon as a cancel is seen. Entries with a null path or
        // name are skipped without error.
        for (int index = 0; index < fileNameList.size() && !bCommCancel; index++) {
            String strFilePath = filePathList.get(index);

            String strUploadFileKey = fileKeyList.get(index);
            String strUploadMimeType = mimeTypeList.get(index);

            //Upload 할 파일 삽입
            if (strFilePath != null && fileNameList.get(index) != null) {
                if (strFilePath.startsWith("content://")) {
                    mUri = null;
                    try {
                        Context currentContext = MXPApplication.getContext();
                        ContentResolver cr = currentContext.getContentResolver();
                        List<UriPermission> list = cr.getPersistedUriPermissions();
                        for (UriPermission uriPermission : list) {
                            String rootFilePath = Uri.decode(uriPermission.getUri().toString());
                            if (rootFilePath.equals(strFilePath) || (strFilePath + "/" + fileNameList.get(index)).equals(rootFilePath)) {
                                mUri = uriPermission.getUri();
                            }
                        }
                        if (mUri != null) {
                            InputStream inputStream = MXPApplication.getContext().getContentResolver().openInputStream(mUri);
                            builder.addFormDataPart(strUploadFileKey, fileNameList.get(index), InputStreamRequestBody.create(MediaType.parse(strUploadMimeType), inputStream));
                        } else {
                            // Without a granted URI the upload stops before any request is built,
                            // and code 1 is reported only when a callback is set.
                            if (httpCallBack != null) {
                                fileNotFoundError();

                                //call Callback Function
                                httpCallBack.requestFailed(resultMap);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.log(TAG, e);
                        // Any error in resolving or opening the URI becomes a
                        // FileNotFoundException. requestAsynchronous reports it as code 1.
                        throw new FileNotFoundException(e.getMessage());
                    }
                } else {
                    // Local files are resolved as File(path, name) and must exist. A missing file
                    // ends the upload with code 1, as the URI case does.
                    File uploadFile = new File(strFilePath, fileNameList.get(index));
                    if (uploadFile.exists()) {
                        builder.addFormDataPart(strUploadFileKey, fileNameList.get(index), RequestBody.create(uploadFile, MediaType.parse(strUploadMimeType)));
                    } else {
                        if (httpCallBack != null) {
                            LogUtil.log("OK_HTTP", "uploadFile is not exist : " + uploadFile.getAbsolutePath());

                            fileNotFoundError();

                            //call Callback Function
                            httpCallBack.requestFailed(resultMap);
                        }
                        return;
                    }
                }

                LogUtil.log(TAG, "strUploadFileKey=" + strUploadFileKey + ", strUploadFileName=" + fileNameList.get(index) + ", strUploadMimeType=" + strUploadMimeType);
            }
        }

        //Upload Progress Listener 삽입
        Request.Builder requestBuilder = new Request.Builder();
        MultipartBody multipartBody = builder.build();
        MHttpManager manager = this;
        // Wraps the multipart body so that each write reports bytes sent against the total, tagged
        // with uniqueId and the shared resultMap.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onRequestProgress(int bytesWritten, int contentLength) {
                LogUtil.log(TAG, "onRequestProgress() : bytesWritten=" + bytesWritten + ", contentLength=" +contentLength);

                // 업로드 진행률 callback 호출
                manager.httpCallBack.requestSendDataSize(resultMap, uniqueId,
                        bytesWritten, contentLength);
            }
        });

        // May throw IllegalArgumentException from getRequest. requestAsynchronous catches it and
        // reports code 11.
        Request request = getRequest(requestBuilder, progressRequestBody);

        okHttpCall = client.newCall(request);

        okHttpCall.enqueue(this);
    }

    /**
     * 비동기 통신 Method
     */
    @Override
    public void requestAsynchronous(Listeners.RequestCallback newCallBack) {
        // The result map is reset so that keys from the previous request are not carried into this
        // one.
        if (resultMap != null) {
            resultMap.clear();
        } else {
            resultMap = new HashMap<>();
        }

        httpCallBack = newCallBack;
        // Every result map carries the callback manager so that listeners can reach it.
        resultMap.put("callBackManager", callbackManager);

        // Upload mode takes priority. When upload data is present, bodyData is not sent.
        if (isUpload()) {
            try {
                requestUpload();
            } catch (UnsupportedEncodingException e) {
                // Code 10 is for an encoding failure while building the upload.
                resultMap.put("responseCode", 10);
                resultMap.put("response", "Unsupported encoding");
                httpCallBack.requestFailed(resultMap);
            } catch (FileNotFoundException e) {
                fileNotFoundError();

                //call Callback Function
                httpCallBack.requestFailed(resultMap);
            } catch (IllegalArgumentException e) {
                invalidArgumentError();
            }
        } else {
            Request.Builder builder = new Request.Builder();

            LogUtil.log(TAG, "requestAsynchronous() : this.bodyData=" + this.bodyData);
            RequestBody body;
            // The body is sent as the string's bytes in the platform default charset with no media
            // type. A null bodyData sends an empty body, and setMethod drops the body entirely for
            // GET.
            if (bodyData != null) {
                body = RequestBody.create(bodyData.getBytes(), null);
            } else {
                body = RequestBody.create(new byte[0], null);
            }

            try {
                Request request = getRequest(builder, body);
                okHttpCall = client.newCall(request);
                okHttpCall.enqueue(this);
            } catch (IllegalArgumentException e) {
                invalidArgumentError();
            }
        }
    }

    /**
     * 동기 통신 Method : 비동기 요청이 끝날 때까지 기다린 뒤 결과 Map 을 return
     */
    @Override
    public HashMap<String, Object> requestSynchronous() {
        // Blocks the calling thread until requestFailed or requestSuccessed fires. Errors reported
        // while the request is being built count down the latch before the wait begins, so the
        // wait returns at once. Progress callbacks are ignored.
        final CountDownLatch done = new CountDownLatch(1);
        requestAsynchronous(new Listeners.RequestCallback() {
            @Override
            public void requestFailed(HashMap<?, ?> context) {
                done.countDown();
            }

            @Override
            public void requestSuccessed(HashMap<?, ?> context) {
                done.countDown();
            }

            @Override
            public void requestSendDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
            }

            @Override
            public void requestReceiveDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the call is cancelled and the interrupt flag is restored. The map is
            // returned in whatever state it has reached.
            requestCommCancel();
            Thread.currentThread().interrupt();
        }
        // Returns the instance's shared map, so the next request on this object clears it.
        return resultMap;
    }
}
