/*
 * Cordova plugin that lets the web layer read and change the loading indicator's images, animation
 * interval, text, visibility, opacity and key-handler setting. setProperties copies each non-empty
 * value from the first argument object into instance fields, then validates them and pushes them
 * into the static store in MxpBaseProperties, which getProperties reads back. The instance fields
 * survive between calls, so each setProperties call also reapplies values from earlier calls that
 * it does not override. Validation failures answer with a JSON error object that holds a numeric
 * code and a message.
 */
package com.solvador.command.loading;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.webdialog.WebDialogViewKeys;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ColorUtil;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLoadingHandler extends CordovaPlugin {
    
    private final String tag = "BLoadingHandler";
    private CallbackContext callbackContext;
    private MxpActivity mxpActivity = null;
    
    /**
     * Raw string forms of the inputs last supplied; an empty string means no value has been given
     * yet.
     */
    private String loadingImages				= ""; 
    private String loadingAnimationInterval 	= ""; 
    private String loadingText          		= "";
    private String loadingVisible       		= "";
    private String loadingOpacity       		= "";
    private String loadingEnableKeyHandler   	= "";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        mxpActivity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {
        LogUtil.log( tag, "execute call, action : " + action + ", data : " + data.toString());
        
        this.callbackContext = callbackContext;

        try {
            
            if( action.equals( "setProperties")) {

                // An empty argument array changes nothing and still reports success.
                if (data.length() > 0) {
                    JSONObject property = data.getJSONObject(0);
                    
		            // set images
		            if( hasNonEmptyValue( property, WebDialogViewKeys.imagesKey)) {
		            	// A new list replaces the old one; the array ["a","b"] builds "a,b," and
		            	// the trailing comma is then removed, giving "a,b".
		            	loadingImages = "";
		            	
		            	JSONArray imageArray = property.getJSONArray(WebDialogViewKeys.imagesKey);
		                for(int i=0; i<imageArray.length(); i++) {
		                    loadingImages += imageArray.getString(i) + ",";
		                }
		                
		                if (loadingImages.endsWith(",") == true) {
		                	loadingImages = loadingImages.substring(0, loadingImages.length() -1);
		                }
		            }
		            
		            if (hasNonEmptyValue(property, WebDialogViewKeys.animationIntervalKey)) {
		                loadingAnimationInterval = property.getString(WebDialogViewKeys.animationIntervalKey);
		            }
		            
		            if( hasNonEmptyValue( property, WebDialogViewKeys.textKey)) {
		                loadingText = property.getString(WebDialogViewKeys.textKey);
		            }
		            
		            if( hasNonEmptyValue( property, WebDialogViewKeys.visibleKey)) {		            	
		                loadingVisible = property.getString(WebDialogViewKeys.visibleKey);		                
		            }
		            
		            if( hasNonEmptyValue( property, WebDialogViewKeys.opacityKey)) {
		                loadingOpacity = property.getString(WebDialogViewKeys.opacityKey);
		            }
		            
		            if( hasNonEmptyValue( property, WebDialogViewKeys.enableKeyHandlerKey)) {		            	
		            	loadingEnableKeyHandler = property.getString(WebDialogViewKeys.enableKeyHandlerKey);
		            }
		            
		            
		            // check for images
		            if (loadingImages.isEmpty() == false) {
		            	String[] patharray = loadingImages.split(",");

		    			for (String path : patharray) {
		    				// check that the image resource exists
		    				int resId = ColorUtil.getResourceId(path.trim(), mxpActivity);
		    				if (resId == -1 || resId == 0) {
			    				// the refused list is not kept for later calls
			    				loadingImages = "";
			    				JSONObject errorObject = new JSONObject();
			    				errorObject.put("code", 3);
			    				errorObject.put("message", "Not Exist Files");
			    				callbackContext.error(errorObject);
			    				return true;		    					
		    				}
		    				
		    			}			            	
		    			MxpBaseProperties.setLoadingImages(loadingImages);
		            }		            
		            
		            // check if loading animation interval is a number
		            if (loadingAnimationInterval.isEmpty() == false) {
		                // Only plain digits are accepted, so "250" sets 250, while "2.5" or "-1"
		                // is ignored without an error.
		                Pattern p = Pattern.compile("[0-9]*");         
		                Matcher m = p.matcher(loadingAnimationInterval);
		                if( m.matches()) {    
		                	MxpBaseProperties.setLoadingAnimationInterval(Integer.parseInt(loadingAnimationInterval));
		                }		            	
		            }
		            
		            // set loading text			            
		            if (loadingText.isEmpty() == false) {
		                MxpBaseProperties.setLoadingText(loadingText);
		                // Because loadingText persists, every later setProperties call sets the
		                // text again and raises this changed flag again.
		                LoadingGuard.setTextChanged(true);
		            }
		            
		            // set loading visible
		            if (loadingVisible.isEmpty() == false) {
		            	loadingVisible = loadingVisible.trim();
		                // Trimming and upper-casing with a fixed locale accept values such as "
		                // True " or "false"; any other text leaves the stored visibility
		                // unchanged.
		                if( loadingVisible.toUpperCase(Locale.ENGLISH).equals("TRUE") == true) {
		                	MxpBaseProperties.setLoadingVisible(true);
		                } else if ( loadingVisible.toUpperCase(Locale.ENGLISH).equals("FALSE") == true) {
		                	MxpBaseProperties.setLoadingVisible(false);
		                }		            	
		            }
		            
		            // set loading opacity		                
		            if (loadingOpacity.isEmpty() == false) {
		                // The pattern accepts "0.5" or ".5" but not "5.", "-0.5" or an exponent,
		                // and text that does not match is ignored without an error.
		                Pattern p = Pattern.compile("[0-9]*\\.?[0-9]+");         
		                Matcher m = p.matcher(loadingOpacity);
		                if( m.matches()) {
		                    float opacity       = Float.parseFloat( loadingOpacity);
		                    // A matching value above 1, such as "1.5", is refused with code 2;
		                    // properties validated earlier in this call have already been pushed.
		                    if( opacity < 0 || opacity > 1) {
			                    // the refused opacity is not kept for later calls
			                    loadingOpacity = "";
			                    JSONObject errorObject = new JSONObject();
			                    errorObject.put("code", 2);
			                    errorObject.put("message", "Invalid paramter");
			                    callbackContext.error(errorObject);
			                    return true;			                    		                        
		                    }
		                    
		                    MxpBaseProperties.setLoadingOpacity(opacity);
		                }		            	
		            }
		            
		            // set loading enableKeyHandler
		            if (loadingEnableKeyHandler.isEmpty() == false) {
		            	loadingEnableKeyHandler = loadingEnableKeyHandler.trim();
		                // Parsed the same way as the visibility flag; unrecognised text keeps the
		                // previous setting.
		                if( loadingEnableKeyHandler.toUpperCase(Locale.ENGLISH).equals("TRUE") == true) {
		                	MxpBaseProperties.setLoadingEnableKeyHandler(true);
		                } else if ( loadingEnableKeyHandler.toUpperCase(Locale.ENGLISH).equals("FALSE") == true) {
		                	MxpBaseProperties.setLoadingEnableKeyHandler(false);
		                }		            	
		            }
                }
                
                callbackContext.success();
                return true;
            }
                
            if( action.equals( "getProperties")) {
                JSONObject newProperty = new JSONObject();
                // Values come from MxpBaseProperties, not from this instance's fields, so they
                // reflect whatever was last stored there.
                newProperty.put(WebDialogViewKeys.imagesKey, MxpBaseProperties.loadingImages);
                newProperty.put(WebDialogViewKeys.animationIntervalKey, MxpBaseProperties.loadingAnimationInterval);                    
                newProperty.put(WebDialogViewKeys.textKey, MxpBaseProperties.loadingText);
                newProperty.put(WebDialogViewKeys.visibleKey, MxpBaseProperties.loadingVisible);
                // -1 marks an unset opacity, and in that case the key is omitted; otherwise at
                // most one decimal place is kept, so 0.5 gives "0.5" and 1.0 gives "1".
                if( MxpBaseProperties.loadingOpacity != -1) {
                    DecimalFormat dcm = new DecimalFormat("#.#");
                    String output = dcm.format(MxpBaseProperties.loadingOpacity);
                    newProperty.put(WebDialogViewKeys.opacityKey, output);	                    		                    
                }
                newProperty.put(WebDialogViewKeys.enableKeyHandlerKey, MxpBaseProperties.loadingEnableKeyHandler);
	                
                callbackContext.success(newProperty);
                return true;
            }
            
			// unknown error
			JSONObject errorObject = new JSONObject();
			errorObject.put("code", 1);
			errorObject.put("message", "Unknown error");
			callbackContext.error(errorObject);
			return true;            
        } catch (JSONException ex) {
            MXPReportHandler.getInstance().reportException(ex);
            LogUtil.log(tag, ex);
            // Malformed arguments, such as a first element that is not an object, get a plain
            // string here rather than the JSON error object used elsewhere.
            callbackContext.error("2 : Invalid paramter");
            return true;
        }
    }

    /**
     * A missing key, a value whose string form is "null", and an empty string all count as absent,
     * so such entries leave the stored field untouched.
     */
    private static boolean hasNonEmptyValue(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.has(name)
                && !"null".equals(jsonObject.getString(name))
                && !"".equals(jsonObject.getString(name));
    }

    
}
