/*
 * Tests the Push bridge actions against an HttpServer on a loopback port, where PushHandler
 * answers the /push/ requests. Push answers come back asynchronously, so call() polls the bridge's
 * messages until one appears or about five seconds pass. Most tests first register, which stores a
 * device token in MxpBaseProperties and shifts the callback numbers: register is Push1, so the
 * next call is Push2. Received messages are fed in through FcmStandIn, and one test swaps the
 * configuration singleton to turn the plugin off.
 */
package com.solvador.command.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.solvador.AppBridge;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import kr.ac.zenbebex.kulhouse.stubs.FcmStandIn;
import kr.ac.zenbebex.kulhouse.stubs.PushHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Push service through the bridge, against the stand-in push server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class BPushNotificationTest {

	private HttpServer server;
	private AppBridge app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build
		// pushServerURL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/push/", new PushHandler());
		server.start();
		// Set before AppBridge.start, so the app starts with the loopback address already in
		// place.
		MxpBaseProperties.pushServerURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
		app = AppBridge.start();
		// A fixed ANDROID_ID that the registration answer must echo back as did.
		Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	/** Calls and waits for the asynchronous answer. */
	private String call(String action, String args) throws Exception {
		String answer = app.call("Push", action, args);
		// app.call gives null when the answer is not immediate; up to 500 polls of 10 ms each then
		// follow.
		for (int i = 0; answer == null && i < 500; i++) {
			Thread.sleep(10);
			answer = app.messages();
		}
		// Strips the leading number and space of a message, so "7 S01 Push1 sOK" compares as "S01
		// Push1 sOK". A null return means no answer came.
		return answer == null ? null : answer.replaceFirst("^\\d+ ", "");
	}

	private void register() throws Exception {
		String registered = call("updateRegistration", "[{\"user\":\"kim\"}]");
		// The token must be 140 word or dash characters, did must equal the ANDROID_ID set in
		// setUp, and the same token must be in MxpBaseProperties.deviceToken. The answer doubles
		// as the assertion message, so a failure shows it.
		assertTrue(registered, registered.matches("S01 Push\\d+ \\{\"deviceToken\":\"[-\\w]{140}\",\"did\":\"5f3a9c0e7b21d846\".*")
				&& registered.contains(MxpBaseProperties.deviceToken));
	}

	@Test
	public void registrationIsListedBack() throws Exception {
		register();
		String listed = call("getCustomServerData", "[]");
		// customData comes back as registered, and appId is the app's package.
		assertTrue(listed, listed.startsWith("S01 Push2 {") && listed.contains("\"customData\":{\"user\":\"kim\"}") && listed.contains("\"appId\":\"kr.ac.zenbebex.kulhouse\""));
	}

	@Test
	public void feedbackAndAgreementReachTheServer() throws Exception {
		register();
		// One feedback for message m1 gives feedbackCount 1.
		assertEquals("S01 Push2 {\"feedbackCount\":1}", call("sendFeedbackData", "[{\"messageId\":\"m1\"}]"));
		assertTrue(call("updatePushAgree", "[{\"agree\":true}]").startsWith("S01 Push3 {\"agree\":true,"));
	}

	@Test
	public void subscribedTopicIsListed() throws Exception {
		register();
		// Each topic call answers with the whole topic list after the change.
		assertEquals("S01 Push2 {\"topics\":[\"news\"]}", call("subscribeTopic", "[{\"topic\":\"news\"}]"));
		assertEquals("S01 Push3 {\"topics\":[\"news\"]}", call("getTopicList", "[{}]"));
		assertEquals("S01 Push4 {\"topics\":[]}", call("unSubscribeTopic", "[{\"topic\":\"news\"}]"));
	}

	@Test
	public void answersTwoCallsMadeTogether() throws Exception {
		register();
		// Both calls go out before either answer is read. An immediate answer is appended; a null
		// one appears as the text null and is awaited below by its callback number.
		String answers = app.call("Push", "sendFeedbackData", "[{\"messageId\":\"m1\"}]") + app.call("Push", "subscribeTopic", "[{\"topic\":\"news\"}]");
		answers += answers.contains("Push2 ") ? "" : app.await("Push2 ");
		answers += answers.contains("Push3 ") ? "" : app.await("Push3 ");
		// Each answer must carry its own callback number, whichever arrived first.
		assertTrue(answers, answers.contains("S01 Push2 {\"feedbackCount\":1}") && answers.contains("S01 Push3 {\"topics\":[\"news\"]}"));
	}

	@Test
	public void countFollowsReceivedAndDeleted() throws Exception {
		// Answers with plain values carry a kind letter before the value: s with text, n with a
		// number.
		assertEquals("S01 Push1 sOK", call("setPushMultiNotification", "[true]"));
		FcmStandIn.send(app.activity, new JSONObject("{\"title\":\"T\",\"body\":\"one\"}"));
		FcmStandIn.send(app.activity, new JSONObject("{\"title\":\"T\",\"body\":\"two\"}"));
		FcmStandIn.send(app.activity, new JSONObject("{\"title\":\"T\",\"body\":\"three\"}"));
		// Reads and drops whatever the three receipts queued before the counting starts.
		app.messages();
		// Three receipts with multi-notification on count as three.
		assertEquals("S01 Push2 n3", call("getPushNoticationNumber", "[]"));
		// Deleting entry "2" leaves two; deleteAll later leaves none.
		assertEquals("S01 Push3 sOK", call("deletePushNotificationData", "[\"2\"]"));
		assertEquals("S01 Push4 n2", call("getPushNoticationNumber", "[]"));
		// Called with no argument, the badge answers 0.
		assertEquals("S01 Push5 {\"badgeNumber\":0}", call("setPushBadgeNumber", "[]"));
		assertEquals("S01 Push6 sOK", call("deleteAllPushNotificationData", "[]"));
		assertEquals("S01 Push7 n0", call("getPushNoticationNumber", "[]"));
	}

	@Test
	public void tokens() throws Exception {
		assertEquals("S01 Push1 {\"fcmToken\":\"" + FcmStandIn.getToken(app.activity) + "\"}", call("getFCMToken", "[]"));
		// Asking for an APNS token fails with code 3.
		assertEquals("F09 Push2 {\"error\":{\"code\":3,\"message\":\"No APNS token on Android\"}}", call("getAPNSToken", "[]"));
	}

	@Test
	public void errors() throws Exception {
		// customData given as a string instead of an object fails with code 1.
		assertEquals("F09 Push1 {\"error\":{\"code\":1,\"message\":\"Invalid custom data\"}}", call("updateRegistration", "[\"kim\"]"));
		// Before any registration, the listing fails with the server's 404.
		assertTrue(call("getCustomServerData", "[]").startsWith("F09 Push2 {\"error\":{\"code\":404,"));
		register();
		// This is Push4 because register was the third call; a topic call without a topic fails
		// with 400.
		assertTrue(call("subscribeTopic", "[{}]").startsWith("F09 Push4 {\"error\":{\"code\":400,"));
		// Entry 7 does not exist, so the deletion answers sError.
		assertEquals("F09 Push5 sError", call("deletePushNotificationData", "[\"7\"]"));
	}

	@Test
	public void refusedWhenNotEnabled() throws Exception {
		// ConfigurationHolder keeps its singleton in a private static field named instance; the
		// real one is fetched first so it can be wrapped and put back later.
		Field field = ConfigurationHolder.class.getDeclaredField("instance");
		field.setAccessible(true);
		Configuration config = ConfigurationHolder.getInstance(MXPApplication.getContext());
		// The proxy answers "false" only for getPluginValue("push") and passes every other call to
		// the real configuration. args[0] is read only for getPluginValue, because args is null
		// for methods without parameters.
		field.set(null, Proxy.newProxyInstance(Configuration.class.getClassLoader(), new Class<?>[] { Configuration.class },
				(proxy, method, args) -> method.getName().equals("getPluginValue") && "push".equals(args[0]) ? "false" : method.invoke(config, args)));
		try {
			// With push off, the call gets no answer within the polling window, so call() returns
			// null.
			assertNull(call("getFCMToken", "[]"));
		} finally {
			// Restored in finally, so later tests see the real configuration even when the
			// assertion fails.
			field.set(null, config);
		}
	}
}
