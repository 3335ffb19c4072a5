package com.zenteza.alice;

import android.content.Context;
import android.util.Log;

import com.zenteza.alice.engine.EnginConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    private static final String TAG = "EnginePlugin";

    /** 디버그, 에러 메세지 사용 시 IS_LOG 를 true */
    private static final Boolean IS_LOG = true;

    /** JSON 외부로 반환 시 사용할 키 */
    private static final String RETIRN_OBJ_HEADER = "header";
    /** JSON 외부로 반환 시 사용할 키 */
    private static final String RETIRN_OBJ_BODY = "body";
    /** JSON 외부로 반환 시 사용할 코드 - 구분자 */
    private static final String RETURN_CODE_STRING = "returnCode";
    /** JSON 외부로 반환 시 사용할 코드(성공) */
    private static final int RETURN_CODE_SUCC = 0;
    /** JSON 외부로 반환 시 사용할 코드(실패) */
    private static final int RETIRN_CODE_FAIL = 1;
    /** JSON 외부로 반환 시 사용할 메세지 - 구분자 */
    private static final String RETURN_DESC_STRING = "returnDesc";
    /** JSON 외부로 반환 시 사용할 메세지(성공) */
    private static final String RETURN_DESC_SUCC = "succ";
    /** JSON 외부로 반환 시 사용할 메세지(실패) */
    private static final String RETURN_DESC_FAIL = "fail";

    EnginConfig config = new EnginConfig();

    /**
     * Debugr 사용 로그 추력
     * 
     * @param message
     *            - 로그 메시지
     */
    public static void dLog(String message) {
        if (IS_LOG) {
            if (message != null) {
                Log.d(TAG, "=============================================");
                Log.d(TAG, message);
            }
        }
    }

    /**
     * Error 사용 로그 추력
     * 
     * @param message
     *            - 에러 메시지
     */
    public static void eLog(String message) {
        if (IS_LOG) {
            if (message != null) {
                Log.e(TAG, "=============================================");
                Log.e(TAG, message);
                Log.e(TAG, "=============================================");
            }
        }
    }

    /**
     * 고유 아이디 생성 Method
     * 
     * @return id
     */
    static String random() {
        String id = UUID.randomUUID().toString();
        id = id.replace("-", "");

        return id;
    }

    /***
     * 정규식 체크
     * 
     */
    public static boolean checkPattern(String pattern, String value) {
        boolean checkVal = false;

        if (!pattern.equals(null) && pattern.length() > 0 && !value.equals(null) && value.length() > 0) {

            checkVal = Pattern.matches(pattern, value);
        }

        return checkVal;
    }

    public static String returnPattern(String pattern, String inputStr) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputStr);

        while (m.find()) {
            dLog("saying: " + m.group(1));
        }

        return "aaa";
    }

    /**
     * Create success failure Header Information in JSON Creates the JSON HEADER Information res
     * 
     * @param headerBln
     *            - Header Success Flag
     * @return - JSONObject
     */
    static JSONObject makeHeader(boolean headerBln, String returnDesc) {
        int returnCode = RETURN_CODE_SUCC;

        if (!headerBln) {
            returnCode = RETIRN_CODE_FAIL;
        }

        return makeHeader(returnCode, returnDesc);
    }

    /**
     * Create Header Information in JSON Creates the JSON HEADER Information res
     * 
     * @param returnCode
     *            - Header Return Code
     * @return - JSONObject
     */
    static JSONObject makeHeader(int returnCode, String returnDesc) {
        JSONObject header = new JSONObject();

        try {
            header.put(RETURN_CODE_STRING, returnCode);
        } catch (JSONException je) {
        }

        try {
            header.put(RETURN_DESC_STRING, returnDesc);
        } catch (JSONException je) {
        }

        return header;
    }

    /**
     * Create HTTP In JSON Header information in the Body of the creation of res
     * 
     * @param headerBln
     *            - Header Success Flag
     * @return - JSONObject
     */
    static JSONObject returnData(boolean headerBln) {
        return returnData(headerBln, (JSONObject) null);
    }

    /**
     * Create HTTP In JSON Header information in the Body of the creation of res
     * 
     * @param headerBln
     *            - Header Success Flag
     * @return - JSONObject
     */
    static JSONObject returnData(boolean headerBln, JSONObject jsonBody) {
        return returnData(makeHeader(headerBln, headerBln ? RETURN_DESC_SUCC : RETURN_DESC_FAIL), jsonBody);
    }

    /**
     * Create HTTP In JSON Header information in the Body of the creation of res
     * 
     * @param headerBln
     *            - Header Success Flag
     * @return - JSONObject
     */
    static JSONObject returnData(boolean headerBln, JSONArray jsonBody) {

        String returnDesc = RETURN_DESC_SUCC;

        if (!headerBln) {
            returnDesc = RETURN_DESC_FAIL;
        }

        JSONObject header = makeHeader(headerBln, returnDesc);

        JSONObject result = new JSONObject();
        try {
            if (header != null) {
                result.put("header", header);
            }

            if (jsonBody != null) {
                result.put("body", jsonBody);
            }
        } catch (JSONException je) {
        }

        return result;
    }

    /**
     * Create HTTP In JSON Header information in the Body of the creation of res
     * 
     * @param headerJson
     *            - Header JSON
     * @param jsonBody
     *            - Body JSON
     * @return - JSONObject
     */
    static JSONObject returnData(JSONObject headerJson, JSONObject jsonBody) {

        JSONObject result = new JSONObject();

        if (headerJson != null) {
            try {
                result.put("header", headerJson);
            } catch (JSONException je) {
            }
        }

        if (jsonBody != null) {
            try {
                result.put("body", jsonBody);
            } catch (JSONException je) {
            }
        }

        return result;
    }

    /**
     * www/setting.json파일을 읽어 들여 JSONObject형식으로 전달한다.
     * 
     * @param context {@link Context}
     * @param fileName 사용되지 않음
     * @param pluginName 반환할 항목 이름
     * @return {@link JSONObject}
     * @throws IOException 파일을 읽어들이는데 에러가 있을 경우
     * @throws JSONException JSONException.json을 JsonObject로 바꿀때 에러가 있을 경우
     * @throws Exception 전체적인 에러가 있을때.
     */
    public static JSONObject readText(Context context, String fileName, String pluginName) throws IOException, JSONException, Exception {
        File file = null;
        try {
            file = new File(context.getFilesDir(), "www/setting.json");
            
            dLog("filePatch :" + file.getPath());

            FileInputStream fis = new FileInputStream(file);

            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            String data = new String(buffer, "EUC-KR");

            JSONObject json = new JSONObject(data);

            return json.getJSONObject(pluginName);
        } catch (IOException e) {
            throw e;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public static String strDataEncoder(String decodeStr) {
        String str_value = null;

        try {
            byte[] secondryEncode = encodeBase64(decodeStr.getBytes("utf-8"));
            str_value = new String(secondryEncode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str_value;
    }

    /**
     * 
     * base64 인코딩
     *
     */
    public static byte[] encodeBase64(byte[] source) {
        byte[] target = null;

        try {
            // BASE64 변환 기능 사용을 위한 객체생성
            Class<?> base64 = Class.forName("org.apache.commons.codec.binary.Base64");
            // Base64 객체의 메서드 편성, 파라미터변수값변경
            Method method = base64.getMethod("encodeBase64", new Class[] { byte[].class });

            //실제 변환 작업
            target = (byte[]) method.invoke(base64, new Object[] { source });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * 
     * 16진수 문자열 변환
     *
     */
    public static String toHexString(byte[] buf) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < buf.length; i++) {

            int tmp = 0x000000ff & buf[i];
            String t = Integer.toHexString(tmp);

            if (t.length() == 1) {
                sb.append("0");
            }

            sb.append(t.toLowerCase(Locale.getDefault()));
        }

        return sb.toString();
    }

    /**
     * Extension 추출 Method
     */
    public static String getExtension(String fileStr) {
        return fileStr.substring(fileStr.lastIndexOf(".") + 1, fileStr.length());
    }

    /**
     * File Name Split Method
     */
    public static String getFileNameSplit(String url) {
        if (url.indexOf("/") != -1) {
            return url.substring(url.lastIndexOf("/") + 1, url.length());
        } else {
            return "";
        }
    }

    /**
     * @desc : URL에 http 나 https가 없는 경우 추가한다.
     * @param value
     * @return String http://>value 1.http나 https가 없다 -> 0.value값 그대로 전달한다.
     */
    public static String addHttp(String value) {
        return addHttp(value, false);
    }

    /**
     * @desc : URL에 http 나 https가 없는 경우 추가한다.
     * @param value
     * @param isHttps if value is true use https else use http;
     * @return String http://>value 1.http나 https가 없다 -> 0.value값 그대로 전달한다.
     */
    public static String addHttp(String value, boolean isHttps) {
        String returnValue = value;
        String httpStyle = "http://";

        if (isHttps) {
            httpStyle = "https://";
        }

        // 0. null 처리
        if (value != null) {
            // 1. http나 https가 없다.
            // 2. 아닌경우 http://가 입혀져서 전달된다.
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                returnValue = httpStyle + value;
            }
        }

        return returnValue;
    }

}
