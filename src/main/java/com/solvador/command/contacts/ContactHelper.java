package com.solvador.command.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes contacts of the contacts provider in the JSON form of the Cordova contacts API
 * (id = contact id, rawId = raw contact id, displayName, name, nickname, note, phoneNumbers, emails,
 * ims, urls, addresses, organizations).
 */
public class ContactHelper
{
    // ----------------------------------------------------------------
    // private variables
    // ----------------------------------------------------------------

    /** One kind of data row: JSON key, mimetype, item keys and their columns, type names by type value. */
    private static final class Kind
    {
        final String key;
        final String mime;
        final String[] keys;
        final String[] columns;
        final String[] types;

        Kind(String key, String mime, String[] keys, String[] columns, String[] types)
        {
            this.key = key;
            this.mime = mime;
            this.keys = keys;
            this.columns = columns;
            this.types = types;
        }
    }

    private static final String[] VALUE = { "value" };
    private static final String[] DATA1 = { Data.DATA1 };

    // keys == null: a plain string in DATA1; types == null: one object; otherwise a list of items
    private static final Kind[] KINDS = {
        new Kind("name", StructuredName.CONTENT_ITEM_TYPE,
                new String[] { "formatted", "givenName", "familyName", "honorificPrefix", "middleName", "honorificSuffix" },
                new String[] { StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME,
                        StructuredName.PREFIX, StructuredName.MIDDLE_NAME, StructuredName.SUFFIX }, null),
        new Kind("nickname", Nickname.CONTENT_ITEM_TYPE, null, DATA1, null),
        new Kind("note", Note.CONTENT_ITEM_TYPE, null, DATA1, null),
        new Kind("phoneNumbers", Phone.CONTENT_ITEM_TYPE, VALUE, DATA1,
                new String[] { "custom", "home", "mobile", "work", "work fax", "home fax", "pager", "other", "callback",
                        "car", "company main", "isdn", "main", "other fax", "radio", "telex", "tty tdd", "work mobile",
                        "work pager", "assistant", "mms" }),
        new Kind("emails", Email.CONTENT_ITEM_TYPE, VALUE, DATA1, new String[] { "custom", "home", "work", "other", "mobile" }),
        new Kind("ims", Im.CONTENT_ITEM_TYPE, VALUE, DATA1, new String[] { "custom", "home", "work", "other" }),
        new Kind("urls", Website.CONTENT_ITEM_TYPE, VALUE, DATA1,
                new String[] { "custom", "homepage", "blog", "profile", "home", "work", "ftp", "other" }),
        new Kind("addresses", StructuredPostal.CONTENT_ITEM_TYPE,
                new String[] { "formatted", "streetAddress", "locality", "region", "postalCode", "country" },
                new String[] { StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.STREET, StructuredPostal.CITY,
                        StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY },
                new String[] { "custom", "home", "work", "other" }),
        new Kind("organizations", Organization.CONTENT_ITEM_TYPE,
                new String[] { "name", "title", "department" },
                new String[] { Organization.COMPANY, Organization.TITLE, Organization.DEPARTMENT },
                new String[] { "custom", "work", "other" })
    };

    private final ContentResolver resolver;

    // ----------------------------------------------------------------
    // constructor
    // ----------------------------------------------------------------

    public ContactHelper(Context context)
    {
        resolver = context.getContentResolver();
    }

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------

    /** Adds the operations that insert the contact; backRefIndex is the index its raw contact insert gets in operations. */
    public void addContactOperation(JSONObject contact, ArrayList<ContentProviderOperation> operations, int backRefIndex)
    {
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        addDataOperations(contact, operations, backRefIndex, null);
    }

    /** Applies the operations in one batch; returns the ids of the raw contacts inserted. */
    public String[] applyOperations(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        ContentProviderResult[] results;
        try
        {
            results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        }
        catch (RemoteException | SecurityException e)
        {
            throw new OperationApplicationException(e.toString());
        }

        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < results.length; i++)
        {
            if (RawContacts.CONTENT_URI.equals(operations.get(i).getUri()) && results[i].uri != null)
            {
                ids.add(results[i].uri.getLastPathSegment());
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Contacts having a requested field (names as in the Cordova API, "*" for all) that contains
     * options.filter, at most one unless options.multiple; only options.desiredFields are kept.
     */
    public JSONArray search(JSONArray fields, JSONObject options) throws JSONException
    {
        String filter = options == null ? "" : options.optString("filter");
        boolean multiple = options == null || options.optBoolean("multiple", true);

        ArrayList<String> args = new ArrayList<String>();
        String selection = null;
        if (filter.length() > 0)
        {
            StringBuilder where = new StringBuilder();
            for (Kind kind : KINDS)
            {
                if (isRequested(fields, kind.key) || (kind.key.equals("name") && isRequested(fields, "displayName")))
                {
                    where.append(where.length() == 0 ? "" : " OR ").append("(" + Data.MIMETYPE + " = ? AND " + Data.DATA1 + " LIKE ?)");
                    args.add(kind.mime);
                    args.add("%" + filter + "%");
                }
            }
            if (where.length() == 0)
            {
                return new JSONArray();
            }
            selection = where.toString();
        }

        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID }, selection,
                args.toArray(new String[0]), Data.CONTACT_ID + " ASC");
        if (cursor != null)
        {
            while (cursor.moveToNext() && (multiple || ids.isEmpty()))
            {
                if (!cursor.isNull(0))
                {
                    ids.add(cursor.getString(0));
                }
            }
            cursor.close();
        }

        JSONArray desired = options == null ? null : options.optJSONArray("desiredFields");
        JSONArray contacts = new JSONArray();
        for (String id : ids)
        {
            JSONObject contact = findContact(id);
            if (contact == null)
            {
                continue;
            }
            JSONArray keys = contact.names();
            for (int i = 0; desired != null && desired.length() > 0 && i < keys.length(); i++)
            {
                String key = keys.getString(i);
                if (!key.equals("id") && !key.equals("rawId") && !isRequested(desired, key))
                {
                    contact.remove(key);
                }
            }
            contacts.put(contact);
        }
        return contacts;
    }

    /**
     * Inserts the contact, or replaces the fields it holds of the stored contact its id names; returns
     * the contact id (the raw contact id when the provider gives none), or null when nothing is saved.
     */
    public String saveContact(JSONObject contact) throws JSONException, OperationApplicationException
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        String id = contact.isNull("id") ? null : contact.getString("id");
        if (id == null)
        {
            addContactOperation(contact, operations, 0);
            String[] rawIds = applyOperations(operations);
            if (rawIds.length == 0)
            {
                return null;
            }
            String contactId = queryRawContacts(RawContacts.CONTACT_ID, RawContacts._ID, rawIds[0]);
            return contactId != null ? contactId : rawIds[0];
        }

        String rawId = contact.isNull("rawId") ? queryRawContacts(RawContacts._ID, RawContacts.CONTACT_ID, id)
                : contact.getString("rawId");
        if (rawId == null)
        {
            return null;
        }
        for (Kind kind : KINDS)
        {
            if (contact.has(kind.key) || (kind.key.equals("name") && contact.has("displayName")))
            {
                operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                        .withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { rawId, kind.mime })
                        .build());
            }
        }
        addDataOperations(contact, operations, -1, rawId);
        applyOperations(operations);
        return id;
    }

    /** The contact with this contact id, or null. */
    public JSONObject findContact(String id) throws JSONException
    {
        return readContact(Data.CONTACT_ID, id);
    }

    /** The contact with this raw contact id, or null. */
    public JSONObject fetchContact(String id) throws JSONException
    {
        return readContact(Data.RAW_CONTACT_ID, id);
    }

    /** Deletes the raw contacts of this contact id; false when there were none. */
    public boolean removeContact(String id)
    {
        return resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?", new String[] { id }) > 0;
    }

    // ----------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------

    /** Inserts for the contact's data rows, tied to rawId or, when it is null, to the insert at backRefIndex. */
    private void addDataOperations(JSONObject contact, ArrayList<ContentProviderOperation> operations, int backRefIndex, String rawId)
    {
        for (Kind kind : KINDS)
        {
            if (kind.keys == null)
            {
                String value = string(contact, kind.key);
                if (value != null)
                {
                    operations.add(dataInsert(kind, backRefIndex, rawId).withValue(Data.DATA1, value).build());
                }
            }
            else if (kind.types == null)
            {
                JSONObject item = contact.optJSONObject(kind.key);
                String displayName = string(contact, "displayName");
                if (item != null || displayName != null)
                {
                    ContentProviderOperation.Builder builder = dataInsert(kind, backRefIndex, rawId);
                    putItem(builder, kind, item == null ? new JSONObject() : item);
                    if (item == null || string(item, "formatted") == null)
                    {
                        builder.withValue(StructuredName.DISPLAY_NAME, displayName);
                    }
                    operations.add(builder.build());
                }
            }
            else
            {
                JSONArray items = contact.optJSONArray(kind.key);
                for (int i = 0; items != null && i < items.length(); i++)
                {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null)
                    {
                        continue;
                    }
                    ContentProviderOperation.Builder builder = dataInsert(kind, backRefIndex, rawId);
                    putItem(builder, kind, item);
                    String type = string(item, "type");
                    int typeValue = type == null ? Arrays.asList(kind.types).indexOf("other")
                            : Arrays.asList(kind.types).indexOf(type.toLowerCase());
                    builder.withValue(Data.DATA2, Math.max(typeValue, 0));
                    if (typeValue <= 0)
                    {
                        builder.withValue(Data.DATA3, type);
                    }
                    builder.withValue(Data.IS_PRIMARY, item.optBoolean("pref") ? 1 : 0);
                    operations.add(builder.build());
                }
            }
        }
    }

    private static ContentProviderOperation.Builder dataInsert(Kind kind, int backRefIndex, String rawId)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, kind.mime);
        return rawId == null ? builder.withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                : builder.withValue(Data.RAW_CONTACT_ID, rawId);
    }

    private static void putItem(ContentProviderOperation.Builder builder, Kind kind, JSONObject item)
    {
        for (int i = 0; i < kind.keys.length; i++)
        {
            builder.withValue(kind.columns[i], string(item, kind.keys[i]));
        }
    }

    /** The contact built from the data rows whose column equals value, or null when there are none. */
    private JSONObject readContact(String column, String value) throws JSONException
    {
        Cursor cursor = resolver.query(Data.CONTENT_URI, null, column + " = ?", new String[] { value }, null);
        if (cursor == null)
        {
            return null;
        }
        JSONObject contact = null;
        try
        {
            while (cursor.moveToNext())
            {
                if (contact == null)
                {
                    contact = new JSONObject();
                    contact.put("id", column(cursor, Data.CONTACT_ID));
                    contact.put("rawId", column(cursor, Data.RAW_CONTACT_ID));
                    contact.put("displayName", column(cursor, Data.DISPLAY_NAME));
                }
                String mime = column(cursor, Data.MIMETYPE);
                for (Kind kind : KINDS)
                {
                    if (!kind.mime.equals(mime))
                    {
                        continue;
                    }
                    if (kind.keys == null)
                    {
                        contact.put(kind.key, column(cursor, Data.DATA1));
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    for (int i = 0; i < kind.keys.length; i++)
                    {
                        item.put(kind.keys[i], column(cursor, kind.columns[i]));
                    }
                    if (kind.types == null)
                    {
                        contact.put(kind.key, item);
                        if (contact.isNull("displayName"))
                        {
                            contact.put("displayName", item.opt("formatted"));
                        }
                        continue;
                    }
                    String type = column(cursor, Data.DATA2);
                    int typeValue = type == null ? 0 : Integer.parseInt(type);
                    item.put("id", column(cursor, Data._ID));
                    item.put("pref", "1".equals(column(cursor, Data.IS_PRIMARY)));
                    item.put("type", typeValue > 0 && typeValue < kind.types.length ? kind.types[typeValue] : column(cursor, Data.DATA3));
                    JSONArray items = contact.optJSONArray(kind.key);
                    contact.put(kind.key, (items == null ? new JSONArray() : items).put(item));
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return contact;
    }

    /** The column of the first raw contact whose whereColumn equals value, or null. */
    private String queryRawContacts(String column, String whereColumn, String value)
    {
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { column }, whereColumn + " = ?", new String[] { value }, null);
        if (cursor == null)
        {
            return null;
        }
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    private static String column(Cursor cursor, String name)
    {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }

    private static String string(JSONObject object, String key)
    {
        return object.isNull(key) ? null : object.optString(key);
    }

    private static boolean isRequested(JSONArray fields, String key)
    {
        for (int i = 0; fields != null && i < fields.length(); i++)
        {
            String field = fields.optString(i);
            if (field.equals("*") || field.equals(key) || field.startsWith(key + "."))
            {
                return true;
            }
        }
        return false;
    }
}
