/*
 * Exposes push-notification operations to JavaScript as a Cordova plugin by forwarding each named
 * action to the native plugin handler obtained from MXPApplication. Synchronous actions answer
 * their callback at once, using a boolean result plus the handler's getResultData JSON.
 * Server-bound actions (registration, custom data, feedback, consent, topics) hand the handler an
 * answerTo wrapper and the callback id, and the handler later calls back into sendResult. The
 * serverResponseCallback field is the state these paths share, and each wrapper points it at its
 * own callback before sendResult reads it. initialize must run first, because every action uses
 * the context it sets.
 */
package com.solvador.command.push;

import android.content.Context;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPushNotification extends CordovaPlugin implements MXPPushPluginForBridgeCallbackIF{
	
    /**
     * Tag used for every LogUtil entry from this plugin.
     */
    private final String PROJECT_NAME = "BPushNotification";
    /**
     * Holds the host Activity from initialize and stays null until then; it is passed to
     * DeviceUtil and to every getNativePluginHandler lookup.
     */
    Context context = null;
    /**
     * The callback that sendResult answers. Each server-bound action writes it, and each answerTo
     * wrapper writes it again just before delegating, so a reply delivered through a wrapper finds
     * that wrapper's callback here.
     */
    CallbackContext serverResponseCallback = null;
    
    public BPushNotification() { }
 
    @Override
    public void initialize( CordovaInterface cordova, CordovaWebView webView )
    {
    	// The Activity serves as the Context for device id lookup and for obtaining the native
    	// handler.
    	context = cordova.getActivity();
        super.initialize( cordova, webView );
    }

    @Override
	public boolean execute( String action, JSONArray data, CallbackContext callbackContext ) throws JSONException
    {
    	// Logs the full argument array for each call, whatever the action.
    	LogUtil.log(PROJECT_NAME, "execute call, action : " + action + ", data : " + data.toString() );
        try
        {
            if( action.equals( "updateRegistration" ) )
            {
            	// data[0] must be a JSON object of custom registration data; a missing or
            	// non-object element throws JSONException, which the catch below answers. The
            	// reply arrives later through the answerTo wrapper.
            	serverResponseCallback = callbackContext;
            	JSONObject customData = data.getJSONObject( 0 );
            	
            	String did = DeviceUtil.getUniqueId(context);
            	// Strips separators from the device id, so "AA:BB-CC" becomes "AABBCC"; a null id
            	// passes through unchanged as null.
            	did = did != null ? did.replaceAll(":","").replaceAll("-","") : did;
    			// The server URL, device token and app id come from the static MxpBaseProperties
    			// configuration, not from the JavaScript arguments.
    			MXPApplication.getNativePluginHandler(context).onUpdateRegistration(MxpBaseProperties.pushServerURL, MxpBaseProperties.deviceToken, did, MxpBaseProperties.appId, customData, answerTo(callbackContext), callbackContext.getCallbackId());
                return true;
            }
            else if(action.equals("deletePushNotificationData")){
            	// The notification id arrives as a string element and is parsed to an int here.
            	int notificationId = Integer.parseInt(data.getString(0));
            	if( MXPApplication.getNativePluginHandler(context).deletePushNotificationData(notificationId) ){
            		callbackContext.success();
            	}else{
            		callbackContext.sendPluginResult(new org.apache.cordova.PluginResult(org.apache.cordova.PluginResult.Status.ERROR));
            	}
            	return true;
            }
            else if(action.equals( "setPushBadgeNumber" )){
            	// Sets the badge to 0 whatever data holds; success and error both return the
            	// handler's result JSON.
            	if(MXPApplication.getNativePluginHandler(context).setPushBadgeNumber(0)){
            		callbackContext.success(MXPApplication.getNativePluginHandler(context).getResultData());
            	}else{
            		callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
            	}
            	return true;
            	
            }
            else if(action.equals("deleteAllPushNotificationData")){
            	if(MXPApplication.getNativePluginHandler(context).deleteAllPushNotificationData()){
            		callbackContext.success();
            	}else{
            		callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
            	}
            	return true;
            }
            else if(action.equals("setPushMultiNotification")){
            	// data[0] must be a boolean, or the string "true" or "false"; org.json's
            	// getBoolean accepts either and throws JSONException otherwise.
            	boolean multi = data.getBoolean(0);
            	if( MXPApplication.getNativePluginHandler(context).setPushMultiNotification(multi)){
                	
                	callbackContext.success();
                }else{
                	callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
                }
            	return true;
            }
            
            else if(action.equals("getPushNoticationNumber")){
            	if( MXPApplication.getNativePluginHandler(context).getPushNoticationNumber()){
                	JSONObject result = MXPApplication.getNativePluginHandler(context).getResultData();
                	// On success only the integer under pushNotificationNumber is sent, not the
                	// whole result object.
                	if(result.has("pushNotificationNumber"))
                		callbackContext.success(result.getInt("pushNotificationNumber"));
                }else{
                	callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
                }
            	return true;
            }else if(action.equals("getCustomServerData")){
            	serverResponseCallback = callbackContext;
            	MXPApplication.getNativePluginHandler(context).getCustomServerData(answerTo(callbackContext), callbackContext.getCallbackId());
            	
            	return true;
            }else if(action.equals("sendFeedbackData")){
            	serverResponseCallback = callbackContext;
            	JSONObject customData = data.getJSONObject( 0 );
            	MXPApplication.getNativePluginHandler(context).sendFeedbackData(customData,  answerTo(callbackContext), callbackContext.getCallbackId());
            	return true;
            }else if(action.equals( "getFCMToken" )){
            	// The token lookup is synchronous: the boolean chooses success or error, and the
            	// same result JSON is sent in both cases.
            	boolean getToken = MXPApplication.getNativePluginHandler(context).getFCMToken();
            	JSONObject resultData = MXPApplication.getNativePluginHandler(context).getResultData();
            	if( getToken ){
                	callbackContext.success(resultData);
                }else
                	callbackContext.error(resultData);
            	return true;
            }else if(action.equals( "getAPNSToken" )){
            	boolean getToken = MXPApplication.getNativePluginHandler(context).getAPNSToken();
            	JSONObject resultData = MXPApplication.getNativePluginHandler(context).getResultData();
            	if( getToken ){
                	callbackContext.success(resultData);
                }else
                	callbackContext.error(resultData);
            	return true;
            }else if( action.equals( "updatePushAgree" )){
            	serverResponseCallback = callbackContext;
            	// The consent report in data[0] is passed to the handler unchanged, and the reply
            	// comes back through the answerTo wrapper.
            	JSONObject report = data.getJSONObject( 0 );
            	MXPApplication.getNativePluginHandler(context).updatePushAgree(report, answerTo(callbackContext), callbackContext.getCallbackId());
            	return true;
            }else if( action.equals( "getTopicList" )){
            	// Topic list, subscribe and unsubscribe share one shape: a parameter object taken
            	// from data[0] is forwarded as is, and the server reply arrives through answerTo.
            	serverResponseCallback = callbackContext;
            	JSONObject paramter = data.getJSONObject( 0 );
            	MXPApplication.getNativePluginHandler(context).getTopicList(paramter, answerTo(callbackContext), callbackContext.getCallbackId());
            	return true;
            }else if( action.equals( "subscribeTopic" )){
            	serverResponseCallback = callbackContext;
            	JSONObject paramter = data.getJSONObject( 0 );
            	MXPApplication.getNativePluginHandler(context).subscribeTopic(paramter, answerTo(callbackContext), callbackContext.getCallbackId());
            	return true;
            }else if( action.equals( "unSubscribeTopic" )){
            	serverResponseCallback = callbackContext;
            	JSONObject paramter = data.getJSONObject( 0 );
            	MXPApplication.getNativePluginHandler(context).unsubscribeTopic(paramter, answerTo(callbackContext), callbackContext.getCallbackId());
            	return true;
            }
        }
        catch( JSONException exception )
        {
        	// Any JSONException thrown while reading arguments in the branches above lands here.
        	// It is reported and then answered as {"error":{"code":...,"message":...}}, using
        	// INVALID_CUSTOM_DATA_ERROR's code and message.
        	MXPReportHandler.getInstance().reportException(exception);
        	LogUtil.log(PROJECT_NAME, exception);
        	
        	JSONObject jsonObject = new JSONObject();
            JSONObject error = new JSONObject();
            try {
                jsonObject.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                jsonObject.put("message",MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
				error.put("error", jsonObject);
			} catch (JSONException e) {
				LogUtil.log(PROJECT_NAME, e);
			}
        	
        	callbackContext.error(error);
            // Returning true marks the action as handled even though it failed, so Cordova does
            // not treat it as an unknown action.
            return true;
        }

        // Unmatched action names go to the base CordovaPlugin, which by default reports them as
        // not handled.
        return super.execute( action, data, callbackContext );
    }
    
    /**
     * The server's answer to one call goes to that call's callback, even when a later call came
     * before it.
     */
    private MXPPushPluginForBridgeCallbackIF answerTo( final CallbackContext callbackContext ){
    	return new MXPPushPluginForBridgeCallbackIF() {
    		@Override
    		public void sendResult( boolean result, String serverResponse ){
    			// Locks on the plugin instance so that two wrappers replying at once cannot
    			// interleave: each one sets the field and has sendResult read it before the other
    			// can change it.
    			synchronized( BPushNotification.this ){
    				serverResponseCallback = callbackContext;
    				BPushNotification.this.sendResult( result, serverResponse );
    			}
    		}
    	};
    }
    
    @Override
    public void sendResult( boolean result, String serverResponse ){
    	// result chooses success or error; in both cases the JSON that is sent is read from the
    	// handler's getResultData.
    	if( result ){
    		//등록
    		JSONObject successMessageJson = MXPApplication.getNativePluginHandler(context).getResultData();
        	
    		serverResponseCallback.success(successMessageJson);
    	}else{
    		
    		//에러
    		JSONObject errorMessageJson = MXPApplication.getNativePluginHandler(context).getResultData(); 
    		serverResponseCallback.error(errorMessageJson);
    	}
    }
}
