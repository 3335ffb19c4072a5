/*
 * Serves contact actions to JavaScript as a Cordova plugin and delegates the real work to a
 * ContactHelper built lazily from the activity. "saveList" applies contact operations in batches,
 * "search" passes its arguments through, "save" returns the stored contact, and "remove" deletes
 * by id. Failed or unknown actions get an error object with code 0. JSON errors return the
 * JSON_EXCEPTION status name, and a failed batch apply returns the permission error.
 */
package com.solvador.command.contacts;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;

import org.apache.cordova.PluginResult;
import com.solvador.api.MXPCordovaPlugin;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends CordovaPlugin implements MXPCordovaPlugin
{
    // ----------------------------------------------------------------
    // private variables
    // ----------------------------------------------------------------

    private final String   logTag = "ContactManager";

    private ContactHelper  helper;

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------

    /** @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext) */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + args.toString());
        // The helper is created on the first call and reused after that.
        if (helper == null)
        {
            helper = new ContactHelper(cordova.getActivity());
        }

        try
        {
            if (action.equals("saveList"))
            {
                int index = 0;
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // args[0] is an array of contact objects.
                JSONArray contacts = (JSONArray) args.get(index);
                int contactsLength = contacts.length();

                ArrayList<String> ids = new ArrayList<String>();

                for (int i = 0; i < contactsLength; i++)
                {
                    JSONObject contact = contacts.getJSONObject(i);
                    // The third argument is the current size of the pending batch, which goes back
                    // to 0 each time the batch is cleared.
                    helper.addContactOperation(contact, operations, operations.size());
                    if (i != 0)
                    {
                        // The batch is applied after contact i is added when i is a positive
                        // multiple of 30. Example: with 70 contacts, contacts 0-30 go at i=30,
                        // 31-60 at i=60, and 61-69 in the final apply below.
                        if (i % 30 == 0)
                        {
                            String[] id = helper.applyOperations(operations);

                            // clear the applied batch before the next contacts
                            operations.clear();

                            // collect the returned ids
                            if (id != null && id.length > 0)
                            {
                                for (int x = 0; x < id.length; x++)
                                {
                                    ids.add(id[x]);
                                }
                            }
                        }
                    }
                }

                // Applies the remainder. A null result falls through to the error response,
                // although earlier batches have already been applied.
                String[] id = helper.applyOperations(operations);
                if (id != null)
                {
                    for (int x = 0; x < id.length; x++)
                    {
                        ids.add(id[x]);
                    }
                    callbackContext.success();
                    return true;
                }
            }
            else if (action.equals("search"))
            {
                // args[1] is optional; optJSONObject gives null when it is missing or is not an
                // object.
                callbackContext.success(helper.search(args.getJSONArray(0), args.optJSONObject(1)));
                return true;
            }
            else if (action.equals("save"))
            {
                String id = helper.saveContact(args.getJSONObject(0));
                if (id != null)
                {
                    // findContact is tried first and fetchContact second. When both return null
                    // the call still succeeds, with an empty string.
                    JSONObject contact = helper.findContact(id);
                    if (contact == null)
                    {
                        contact = helper.fetchContact(id);
                    }

                    if (contact == null)
                    {
                        callbackContext.success("");
                        return true;
                    }
                    else
                    {
                        callbackContext.success(contact);
                        return true;
                    }
                }
            }
            else if (action.equals("remove"))
            {
                // A false result from removeContact falls through to the error response.
                if (helper.removeContact(args.getString(0)))
                {
                    callbackContext.success("");
                    return true;
                }
            }

            // action failed or is unknown
            JSONObject error = new JSONObject();
            // Reached by unknown actions and by saves, removes or final batches that report
            // failure.
            error.put("code", 0);
            callbackContext.error(error);
            return true;
        }
        catch (JSONException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            // JSON errors are answered with the status name "JSON_EXCEPTION" rather than the
            // exception message.
            callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
            return true;
        }
        catch (OperationApplicationException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            // A failed batch apply is answered as a permission error.
            return returnPermissionError(callbackContext);
        }
    }

    private static boolean returnPermissionError(CallbackContext callbackContext)
    {
        JSONObject error = new JSONObject();
        try
        {
            // If filling the object fails, the error callback still runs with whatever fields were
            // set.
            error.put("code", PermissionError.error.getCode());
            error.put("message", PermissionError.error.getMessage());
        }
        catch (JSONException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("ContactManager", e);
        }
        callbackContext.error(error);
        return true;
    }
}
