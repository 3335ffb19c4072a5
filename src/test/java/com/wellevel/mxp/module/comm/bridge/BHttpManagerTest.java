package com.wellevel.mxp.module.comm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.solvador.AppBridge;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The page's HTTP calls through the bridge, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class BHttpManagerTest {

	private AppBridge app;
	private MockWebServer server;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
		server = new MockWebServer();
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
		MxpBaseProperties.storageEnable = true;
	}

	/** Calls the action with the progress functions onRecv and onSend and the options. */
	private String request(String action, String options) throws Exception {
		String answer = app.call("BHttpManager", action, "[\"onRecv\",\"onSend\"," + options + "]");
		// The call's own return may be null or hold only other messages; only a return that names
		// BHttpManager is taken as the answer.
		return answer != null && answer.contains("BHttpManager") ? answer : await("BHttpManager");
	}

	/** What the page got until a message holds text. */
	private String await(String text) throws Exception {
		// Keeps all text read so far and stops once it contains the text or after 10000 ms; on
		// timeout it returns what it has, so the caller's assert shows it.
		StringBuilder got = new StringBuilder();
		for (long end = System.currentTimeMillis() + 10000; !got.toString().contains(text)
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			String messages = app.messages();
			got.append(messages == null ? "" : messages);
		}
		return got.toString();
	}

	@Test
	public void requestsAnswerByStatus() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"a\":1}"));
		server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
		server.enqueue(new MockResponse().setResponseCode(404).setBody("none"));

		String got = request("request", "{reqMethod:'get', reqUrl:'" + server.url("/g") + "', reqHeaderValues:{X:'1'}}");
		// For request, a JSON response body comes back parsed as an object under "body", next to
		// "status".
		assertTrue(got, got.contains("S01 BHttpManager1 {") && got.contains("\"body\":{\"a\":1}") && got.contains("\"status\":200"));
		// The reqHeaderValues entry X:'1' must reach the server as a request header.
		assertEquals("1", server.takeRequest().getHeader("X"));

		// requestAsynchronous builds its URL from reqHostDomain, reqHostPort and reqUri, and
		// answers with "response" and "responseCode" keys instead of "body" and "status".
		got = request("requestAsynchronous", "{reqMethod:'POST', reqHostDomain:'http://127.0.0.1', reqHostPort:'"
				+ server.getPort() + "', reqUri:'/p', bodyData:'k=v'}");
		assertTrue(got, got.contains("S01 BHttpManager2 {") && got.contains("\"response\":\"made\"") && got.contains("\"responseCode\":201"));
		RecordedRequest post = server.takeRequest();
		// bodyData is sent as the raw POST body, so the recorded request reads "POST /p k=v".
		assertEquals("POST /p k=v", post.getMethod() + " " + post.getPath() + " " + post.getBody().readUtf8());

		got = request("request", "{reqMethod:'DELETE', reqUrl:'" + server.url("/d") + "'}");
		// A 404 answers F09 while still carrying the status and the body.
		assertTrue(got, got.contains("F09 BHttpManager3 {") && got.contains("\"status\":404") && got.contains("\"body\":\"none\""));
	}

	@Test
	public void requestSynchronousAnswersWithTheResponse() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"a\":2}"));
		// requestSynchronous returns its answer from the call itself, with the raw body after the
		// id.
		assertTrue(app.call("BHttpManager", "requestSynchronous", "[\"\",\"\",{reqMethod:'GET', reqUrl:'" + server.url("/s") + "'}]")
				.contains("S01 BHttpManager1 {\"a\":2}"));

		// a download answers with the saved file
		server.enqueue(new MockResponse().setBody("saved"));
		File saved = new File(app.activity.getFilesDir(), "s.txt");
		String got = app.call("BHttpManager", "requestSynchronous", "[\"\",\"\",{reqMethod:'GET', reqUrl:'" + server.url("/s")
				+ "', downLoadFilePath:'" + saved.getParent() + "', downLoadFileName:'s.txt'}]");
		assertTrue(got, got != null && got.contains("S01 BHttpManager2 ") && got.contains(saved.getPath()));
	}

	@Test
	public void downloadsToAFileNamedByTheServer() throws Exception {
		// Without downLoadFileName, the saved file is named from the Content-Disposition header.
		server.enqueue(new MockResponse().setBody("file body").addHeader("Content-Disposition", "attachment; filename=\"d.txt\""));
		File dir = app.activity.getFilesDir();
		String got = request("request", "{reqMethod:'GET', reqUrl:'" + server.url("/f") + "', downLoadFilePath:'" + dir + "'}");
		File saved = new File(dir, "d.txt");
		// "file body" is 9 bytes, so the progress call reports 9 of 9; the saved path sits in
		// JSON, where each "/" is escaped as "\/".
		assertTrue(got, got.contains("JonRecv(9,9)") && got.contains("S01 BHttpManager1 {") && got.contains("\"body\":\"" + saved.getPath().replace("/", "\\/") + "\""));
		assertEquals("file body", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void downloadsStayInTheFolderAndAFailedOneLeavesNoFile() throws Exception {
		// The name "a/d.txt" is stored as d.txt directly in the download folder, so the path in
		// the name is dropped.
		server.enqueue(new MockResponse().setBody("file body").addHeader("Content-Disposition", "attachment; filename=\"a/d.txt\""));
		File dir = app.activity.getFilesDir();
		String got = request("request", "{reqMethod:'GET', reqUrl:'" + server.url("/f") + "', downLoadFilePath:'" + dir + "'}");
		assertTrue(got, got.contains("S01 BHttpManager1 {"));
		assertEquals("file body", new String(Files.readAllBytes(new File(dir, "d.txt").toPath())));

		// the user cancels while the file comes in
		server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[64 * 1024])).throttleBody(1024, 50, TimeUnit.MILLISECONDS));
		assertNull(app.call("BHttpManager", "request", "[\"onRecv\",\"\",{reqUniqueId:'d1', reqMethod:'GET', reqUrl:'" + server.url("/c")
				+ "', downLoadFilePath:'" + dir + "', downLoadFileName:'c.txt'}]"));
		// Waiting for the first progress call makes sure the transfer has begun before the cancel.
		await("JonRecv(");
		got = cancel("d1", "BHttpManager2");
		// A cancel during a download answers responseCode 6, and the partly written c.txt is gone.
		assertTrue(got, got.contains("F09 BHttpManager2 {") && got.contains("\"responseCode\":6"));
		assertFalse(new File(dir, "c.txt").exists());
	}

	@Test
	public void uploadsEndAtAFileTheyCannotRead() throws Exception {
		String got = request("request", "{reqMethod:'POST', reqUrl:'" + server.url("/u") + "', upLoadValues:{v:'1'}, upLoadFiles:[{path:'"
				+ app.activity.getFilesDir() + "', name:'none.txt'}]}");
		assertTrue(got, got.contains("F09 BHttpManager1 {") && got.contains("\"responseCode\":1"));
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));

		// a content file with a kept permission, one without, and one its provider refuses to open
		Uri a = Uri.parse("content://kr.test/doc/a.txt");
		Uri c = Uri.parse("content://kr.test/doc/c.txt");
		android.content.ContentResolver resolver = MXPApplication.getContext().getContentResolver();
		resolver.takePersistableUriPermission(a, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		resolver.takePersistableUriPermission(c, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shadowOf(resolver).registerInputStreamSupplier(a, () -> new java.io.ByteArrayInputStream("a body".getBytes()));
		shadowOf(resolver).registerInputStreamSupplier(c, () -> { throw new SecurityException("revoked"); });
		// One unreadable file, b, fails the whole upload with code 1 even though a is readable.
		got = request("request", "{reqMethod:'POST', reqUrl:'" + server.url("/u") + "', upLoadFiles:[{path:'" + a + "', name:'a.txt'},"
				+ " {path:'content://kr.test/doc/b.txt', name:'b.txt'}]}");
		assertTrue(got, got.contains("F09 BHttpManager2 {") && got.contains("\"responseCode\":1"));
		got = request("request", "{reqMethod:'POST', reqUrl:'" + server.url("/u") + "', upLoadValues:{v:'1'}, upLoadFiles:[{path:'" + c + "', name:'c.txt'}]}");
		assertTrue(got, got.contains("F09 BHttpManager3 {") && got.contains("\"responseCode\":1"));
		// Neither failed upload sends anything, so the server gets no request within 1 second.
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
	}

	@Test
	public void uploadsValuesAndFilesAsMultipart() throws Exception {
		server.enqueue(new MockResponse().setBody("up"));
		File dir = app.activity.getFilesDir();
		Files.write(new File(dir, "u.txt").toPath(), "upload me".getBytes());
		String got = request("request", "{reqMethod:'POST', reqUrl:'" + server.url("/u") + "', upLoadValues:{v:'1'}, upLoadFiles:[{path:'"
				+ dir + "', name:'u.txt', key:'doc'}]}");
		assertTrue(got, got.contains("JonSend(") && got.contains("S01 BHttpManager1 {") && got.contains("\"response\":\"up\""));
		RecordedRequest upload = server.takeRequest();
		String body = upload.getBody().readUtf8();
		// The boundary is a fixed string, and the form value part comes before the file part,
		// whose field name is the file's key "doc".
		assertEquals("multipart/form-data; boundary=-------MxpFormBoundary", upload.getHeader("Content-Type"));
		assertTrue(body, body.indexOf("name=\"v\"") < body.indexOf("name=\"doc\"; filename=\"u.txt\"")
				&& body.contains("Content-Type: text/plain") && body.contains("upload me"));
	}

	@Test
	public void storageGateRefusesDownloadsAndUploads() throws Exception {
		MxpBaseProperties.storageEnable = false;
		String got = app.call("BHttpManager", "request", "[\"\",\"\",{reqMethod:'GET', reqUrl:'" + server.url("/f") + "', downLoadFilePath:''}]");
		assertTrue(got, got.contains("F09 BHttpManager1 {\"code\":"));
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void sessionsAreTheWebViewCookies() throws Exception {
		// A cookie set by a response is visible through getSession for the same URL, along with
		// one added by addSession; deleteSession empties the list to {}.
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=7"));
		String url = server.url("/c").toString();
		request("request", "{reqMethod:'GET', reqUrl:'" + url + "'}");
		assertNull(app.call("BHttpManager", "addSession", "[\"" + url + "\",{a:'user=kim'}]"));
		String cookies = app.call("BHttpManager", "getSession", "[\"" + url + "\"]");
		assertTrue(cookies, cookies.contains("\"sid\":\"7\"") && cookies.contains("\"user\":\"kim\""));
		assertNull(app.call("BHttpManager", "deleteSession", "[\"" + url + "\"]"));
		assertTrue(app.call("BHttpManager", "getSession", "[\"" + url + "\"]").contains(" {}"));
	}

	@Test
	public void sessionsKeepEveryCookieAndLogNoValue() throws Exception {
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=7").addHeader("Set-Cookie", "lang=ko"));
		String url = server.url("/c").toString();
		assertTrue(request("request", "{reqMethod:'GET', reqUrl:'" + url + "'}").contains("S01 BHttpManager1 {"));
		String cookies = app.call("BHttpManager", "getSession", "[\"" + url + "\"]");
		assertTrue(cookies, cookies.contains("\"sid\":\"7\"") && cookies.contains("\"lang\":\"ko\""));
		// Both cookies are kept, and no log line may hold either cookie value.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("sid=7") || log.msg.contains("lang=ko")));
	}

	@Test
	public void aBodyCutOffAnswersWithAnError() throws Exception {
		// The server drops the connection partway through the body, so the call must answer F09
		// instead of succeeding with part of it.
		server.enqueue(new MockResponse().setBody("a long body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
		String got = request("request", "{reqMethod:'GET', reqUrl:'" + server.url("/b") + "'}");
		assertTrue(got, got.contains("F09 BHttpManager1 {"));
	}

	/** Cancels a request; the cancelled request's answer can come back with the cancel call itself. */
	private String cancel(String uniqueId, String answerId) throws Exception {
		String got = app.call("BHttpManager", "requestCommCancel", "[{reqUniqueId:'" + uniqueId + "'}]");
		// Polls only when the cancel call's return does not already hold the cancelled request's
		// answer.
		return got != null && got.contains(answerId) ? got : await(answerId);
	}

	@Test
	public void requestCommCancelEndsTheRequestWithCode5() throws Exception {
		// NO_RESPONSE keeps the request open; takeRequest waits until the server has it, so the
		// cancel hits a request in flight and answers code 5.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		assertNull(app.call("BHttpManager", "request", "[\"\",\"\",{reqUniqueId:'r1', reqMethod:'GET', reqUrl:'" + server.url("/w") + "'}]"));
		server.takeRequest(5, TimeUnit.SECONDS);
		String got = cancel("r1", "BHttpManager1");
		assertTrue(got, got.contains("F09 BHttpManager1 {") && got.contains("\"responseCode\":5"));
	}

	@Test
	public void errorCodes() throws Exception {
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		// timeoutSec 1 with a silent server answers responseCode 2.
		String got = request("request", "{reqMethod:'GET', timeoutSec:1, reqUrl:'" + server.url("/t") + "'}");
		assertTrue(got, got.contains("\"responseCode\":2"));

		// A PATCH request is answered F09 with responseCode 11.
		got = request("request", "{reqMethod:'PATCH', reqUrl:'" + server.url("/m") + "'}");
		assertTrue(got, got.contains("F09 BHttpManager2 {") && got.contains("\"responseCode\":11"));

		// The URL is taken while the server still runs; after shutdown its port refuses, and the
		// call answers responseCode 4.
		String url = server.url("/r").toString();
		server.shutdown();
		got = request("request", "{reqMethod:'GET', reqUrl:'" + url + "'}");
		assertTrue(got, got.contains("F09 BHttpManager3 {") && got.contains("\"responseCode\":4"));
	}
}
