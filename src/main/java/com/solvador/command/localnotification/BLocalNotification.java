/*
 * A Cordova plugin that maps JavaScript actions (save, remove, removeAll, find, findAll,
 * setLocalNotificationMulti, requestNotificationPermission) onto an MLocalNotification manager and
 * answers each through the CallbackContext. initialize must run before execute, because it creates
 * the manager that every action uses. Failures go back to JavaScript as a JSON object with numeric
 * code and message fields. Parse problems become ILLEGAL_PARAM (100), failed removals DELETE_FAIL
 * (300) and empty lookups FIND_FAIL (400).
 */
package com.solvador.command.localnotification;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.api.MxpActivity;
import com.solvador.command.localnotification.exception.IllegalParamException;
import com.solvador.command.localnotification.exception.NotExistLocalNotification;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLocalNotification extends CordovaPlugin implements MXPCordovaPlugin {
    private final String logTag = "BLocalNotification";

    /**
     * Constant names are used through name() as the JSON keys read from the save argument, so
     * renaming a constant changes the key JavaScript must send.
     */
    private enum lnKey {
        date, payload, userdata, interval, id
    }

    /* 에러코드 명세 : 100번대 대표코드 */
    /*
        100 : 타입 불일치, 파라미터 누락
        200 : 알림 생성 갯수 제한 초과
        300 : 알림 삭제 실패
        400 : 알림 조회 실패
        500 : 기능 미지원
    */
    public enum localNotificationErr {
        /**
         * Messages are resolved once, when the enum class is first initialized, so later changes
         * to string resources or locale are not picked up.
         */
        ILLEGAL_PARAM(100, StringResolver.getInstance().resolveStringResource("mxp_localnotification_invalidparam")),
        ALARM_OVERFLOW(200, StringResolver.getInstance().resolveStringResource("mxp_localnotification_number_exceed")),
        DELETE_FAIL(300, StringResolver.getInstance().resolveStringResource("mxp_localnotification_remove_fail")),
        FIND_FAIL(400, StringResolver.getInstance().resolveStringResource("mxp_localnotification_not_found")),
        NOT_SUPPORT(500, StringResolver.getInstance().resolveStringResource("mxp_localnotification_not_support"));

        private int code;
        private String message;

        localNotificationErr(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() { return this.code; }

        public final String getMessage() { return this.message; }
    }

    /**
     * Stays null until initialize runs; execute dereferences it without a check.
     */
    private MLocalNotification localNotificationManager = null;
    private MxpActivity activity = null;

    //플러그인 생성 시 호출
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws ClassCastException if the hosting activity is not an MxpActivity.
        activity = (MxpActivity) cordova.getActivity();

        // Keeps an existing manager if initialize is called again on the same plugin instance.
        if (localNotificationManager == null) {
            // 로컬 알람 관리 객체
            localNotificationManager = new MLocalNotification(this.activity);
        }
        super.initialize(cordova, webView);
    }

    // 플러그인 별 호출 처리
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Logs the whole argument array, including payload and userdata contents.
        LogUtil.log(logTag, "execute call, action : "+action + ", data : " + data.toString());

        // Only JSONException, IllegalParamException and NumberFormatException are caught below;
        // any other runtime exception leaves execute.
        try {
            //로컬 알람 저장
            if (action.equals("save")) {
                //data = String date, JSONObject data, String id
                JSONObject notification = data.getJSONObject(0);

                //알람시간 epoch time
                String dateStr = LocalNotificationUtil.getStringOrNull(notification, lnKey.date.name());
                // A missing date is reported as ILLEGAL_PARAM before any scheduling.
                if(dateStr == null)throw new IllegalParamException("IllegalParam");
                // date must be a decimal string of epoch time; a non-numeric value throws
                // NumberFormatException, which is reported as ILLEGAL_PARAM too.
                long messageTime = Long.parseLong(dateStr);

                //페이로드
                JSONObject payload = LocalNotificationUtil.getJsonObjectOrNull(notification, lnKey.payload.name());
                //userdata
                JSONObject userData = LocalNotificationUtil.getJsonObjectOrNull(notification, lnKey.userdata.name());
                //반복 주기
                String intervalStr = LocalNotificationUtil.getStringOrNull(notification, lnKey.interval.name());
                // Interval defaults to 0 when absent; a non-numeric string such as "abc" makes
                // parseInt throw and ends as ILLEGAL_PARAM.
                int interval = 0;
                if(intervalStr != null) {
                    interval = Integer.parseInt(intervalStr);
                }
                //Local Notification id
                String alarmId = LocalNotificationUtil.getStringOrNull(notification, lnKey.id.name());
                // The id is required; without it nothing is scheduled.
                if(alarmId == null)throw new IllegalParamException("IllegalParam");

                //알람 동록
                boolean isSaved = this.localNotificationManager.scheduleNotification(messageTime, payload, userData, interval, alarmId);

                //동록 결과 반환
                if(isSaved) {
                    // Success carries no value.
                    callbackContext.success();
                    return true;
                } else {
                    // A false result from scheduling is reported with the same ILLEGAL_PARAM code
                    // as bad input, not a separate code.
                    throw new IllegalParamException("IllegalParam");
                }
            } else if ( action.equals("remove") ) {
                // This inner try catches only NotExistLocalNotification; a JSONException from
                // reading the id still reaches the outer catch and becomes ILLEGAL_PARAM.
                try {
                    //ID 가져오기
                    String notificationId = data.getString(0);

                    //해당 알람 id로 삭제 시도
                    boolean isDeleted = this.localNotificationManager.cancelNotification(notificationId);
                    //삭제 여부 확인
                    if(!isDeleted) {
                        // Store에 없는 항목 삭제 시도
                        throw new NotExistLocalNotification("");
                    }

                    //삭제 결과 반환
                    callbackContext.success(notificationId);
                    // Success echoes the removed id back to JavaScript.
                    return true;
                } catch (NotExistLocalNotification e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(logTag, e);
                    //오류 반환
                    JSONObject error = new JSONObject();
                    // The error sent back looks like {"code":300,"message":<resolved text>}.
                    error.put("code", localNotificationErr.DELETE_FAIL.getCode());
                    error.put("message", localNotificationErr.DELETE_FAIL.getMessage());
                    callbackContext.error(error);
                    // Returns true even on failure, because the action was handled; false would
                    // tell Cordova the action is unknown.
                    return true;
                }
            } else if (action.equals("removeAll")) {
                try {
                    //모든 알람 삭제
                    boolean isDeleted = true;
                    // Reads the manager's store directly and treats each map key as a notification
                    // id for cancelNotification.
                    Map<String, ?> localNotificationList = this.localNotificationManager.store.getAll();
                    // An empty store is answered as DELETE_FAIL rather than as a successful
                    // removal of nothing.
                    if (localNotificationList == null || localNotificationList.size() <= 0) {
                        throw new NotExistLocalNotification("파라메터가 이상함.");
                    }
                    Set<String> keySet = localNotificationList.keySet();
                    for (String key : keySet) {
                        isDeleted = localNotificationManager.cancelNotification(key);
                        // Stops at the first failed cancel, so with keys a, b, c and b failing, a
                        // is already cancelled, c is left in place, and DELETE_FAIL is returned.
                        if (!isDeleted) break;
                    }
                    //삭제 여부 확인
                    if(!isDeleted) {
                        // Store에 없는 항목 삭제 시도
                        throw new NotExistLocalNotification("");
                    }
                    //삭제 결과 반환
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isDeleted));
                    // On success the result is the boolean true.
                    return true;
                } catch (NotExistLocalNotification e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(logTag, e);
                    //오류 반환
                    JSONObject error = new JSONObject();
                    error.put("code", localNotificationErr.DELETE_FAIL.getCode());
                    error.put("message", localNotificationErr.DELETE_FAIL.getMessage());
                    callbackContext.error(error);
                    return true;
                }
            } else if ( action.equals("find") ) {
                //ID 가져오기
                String notificationId = data.getString(0);

                //해당 알람 id로 데이터 조회
                JSONObject resultJSON = this.localNotificationManager.getNotification(notificationId);
                //조회 된 경우 해당 내용을 반환
                if(resultJSON != null) {
                    // Returns the stored notification object as found by the manager.
                    callbackContext.success(resultJSON);
                    return true;
                } else {
                    //null인 경우 오류 반환
                    JSONObject error = new JSONObject();
                    // A null lookup result means no entry exists for that id.
                    error.put("code", localNotificationErr.FIND_FAIL.getCode());
                    error.put("message", localNotificationErr.FIND_FAIL.getMessage());
                    callbackContext.error(error);
                    return true;
                }
            } else if ( action.equals("findAll") ) {
                //등록된 모든 Local Notification 조회
                JSONArray resultJSON = this.localNotificationManager.getAllNotifications();

                //조회 된 경우 해당 내용을 반환
                if(resultJSON != null && resultJSON.length() > 0) {
                    callbackContext.success(resultJSON);
                    return true;
                } else {
                    //null이거나 비어 있는 경우 오류 반환
                    JSONObject error = new JSONObject();
                    // An empty array is also answered with FIND_FAIL, so JavaScript gets an error
                    // callback rather than [].
                    error.put("code", localNotificationErr.FIND_FAIL.getCode());
                    error.put("message", localNotificationErr.FIND_FAIL.getMessage());
                    callbackContext.error(error);
                    return true;
                }
            } else if(action.equals("setLocalNotificationMulti")) {
                // JSONArray.getBoolean accepts a boolean or the strings "true"/"false"; anything
                // else throws JSONException and ends as ILLEGAL_PARAM.
                boolean enable = data.getBoolean(0);
                //key, alarmid 여러개 사용 여부 설정
                boolean isenabled = this.localNotificationManager.enableTimeNotificationId(enable);
                if( isenabled == true ){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isenabled));
                    return true;
                }
            } else if(action.equals("requestNotificationPermission")) {
                // 권한 요청은 항상 성공으로 응답
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
                return true;
            }
        } catch(JSONException e){
            // Also catches JSONException thrown while building the error objects in the branches
            // above.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            //JSON Parsing 단계에서 발생한 오류는 모두 파라메터 이상임
            try{
                //오류 반환
                JSONObject error = new JSONObject();
                error.put("code", localNotificationErr.ILLEGAL_PARAM.getCode());
                error.put("message", localNotificationErr.ILLEGAL_PARAM.getMessage());
                callbackContext.error(error);
                return true;
            } catch(Exception e1) {
                LogUtil.log(logTag, e1);
                return false;
            }
        } catch(IllegalParamException | NumberFormatException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            //파라메터 문제
            try{
                //오류 반환
                JSONObject error = new JSONObject();
                error.put("code", localNotificationErr.ILLEGAL_PARAM.getCode());
                error.put("message", localNotificationErr.ILLEGAL_PARAM.getMessage());
                callbackContext.error(error);
                return true;
            } catch(Exception e1) {
                // Unlike the JSONException path, this failure is not logged.
                return false;
            }

        }



        // Reached for unknown actions and the failing setLocalNotificationMulti case; Cordova then
        // reports the action as invalid.
        return false;
    }
}
