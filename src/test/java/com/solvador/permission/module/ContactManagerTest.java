/*
 * Exercises the Contacts plugin against the in-memory ContactsProvider registered under the
 * contacts authority. Two contacts are saved as a list and one alone, then searched by all fields
 * and by an email filter. One is removed, and removing it again answers code 0. The search action
 * is also walked through its permission gate branches.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import com.solvador.AppBridge;

import kr.ac.zenbebex.kulhouse.stubs.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts through the bridge: saved, found and removed on the contacts provider, behind the
 * contacts permission gate.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	private AppBridge app;

	@Before
	public void start() throws Exception {
		// Registered before AppBridge.start so the plugin's resolver finds a provider for
		// ContactsContract.AUTHORITY, which Robolectric itself lacks.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		app = AppBridge.start();
	}

	/**
	 * Cuts from the first '[' to the last ']' to parse the answered array past the message's
	 * prefix; it relies on no '[' coming before the array.
	 */
	private static JSONArray result(String message) throws Exception {
		return new JSONArray(message.substring(message.indexOf('['), message.lastIndexOf(']') + 1));
	}

	@Test
	public void savesFindsAndRemovesContacts() throws Exception {
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		assertTrue(app.call("Contacts", "saveList", "[[{\"displayName\":\"Lee Jun\"},{\"displayName\":\"Park Ara\","
				+ "\"emails\":[{\"type\":\"home\",\"value\":\"ara@example.org\"}]}]]").contains("S01 Contacts1"));
		String saved = app.call("Contacts", "save", "[{\"displayName\":\"Kim Minji\",\"phoneNumbers\":[{\"type\":\"mobile\",\"value\":\"010-1234\"}]}]");
		// The save answer carries the stored contact as JSON from its first '{'; its id drives
		// both removals below.
		JSONObject contact = new JSONObject(saved.substring(saved.indexOf('{')));
		assertEquals("010-1234", contact.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));

		// Two contacts from saveList plus one from save make 3; "*" asks for every field.
		assertEquals(3, result(app.call("Contacts", "search", "[[\"*\"],{\"multiple\":true}]")).length());
		// Only Park Ara has an email, so the "example" filter finds just that contact.
		JSONArray found = result(app.call("Contacts", "search", "[[\"emails\"],{\"filter\":\"example\"}]"));
		assertEquals("Park Ara", found.getJSONObject(0).getString("displayName"));
		assertTrue(app.call("Contacts", "remove", "[\"" + contact.getString("id") + "\"]").contains("S01 Contacts5"));
		assertEquals(2, result(app.call("Contacts", "search", "[[\"*\"]]")).length());
		// The id is already gone, so this removal is answered with code 0 instead of success.
		assertTrue(app.call("Contacts", "remove", "[\"" + contact.getString("id") + "\"]").contains("{\"code\":0}"));
	}

	@Test
	public void gateAsksRefusesOrRuns() throws Exception {
		Gates.check(app, "Contacts", "search", "[[\"*\"]]", Gates.setting(app, "contacts"),
				(messages, started) -> messages.contains("S01 Contacts"));
	}
}
