/*
 * Checks the page's raw TCP actions on BSocketManagerNew against a loopback ServerSocket with a
 * backlog of 1 on a free port. connect asks the app to connect with the status function onStatus
 * and the receive function onRecv, then accepts the peer socket with a 5 s read timeout. Tests
 * drive actions through call and read what the app sent with read. They write frames to the app
 * with send and poll the page's messages with await for up to 5 s. After each test the app's
 * socket is closed through the bridge, and the server socket is closed.
 */
package com.wellevel.mxp.module.comm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.wellevel.mxp.module.comm.util.ByteConverter;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's raw TCP calls through the bridge, against a loopback peer.
 */
@RunWith(RobolectricTestRunner.class)
public class BSocketManagerNewTest {

	private AppBridge app;
	private ServerSocket server;
	private Socket peer;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void stop() throws Exception {
		app.call("BSocketManagerNew", "close", "[]");
		server.close();
	}

	private String call(String action, String args) throws Exception {
		return app.call("BSocketManagerNew", action, args);
	}

	/** Connects the app to the peer with the page's functions onRecv and onStatus. */
	private String connect(int sendSize) throws Exception {
		String answer = call("connect", "[{ip:'127.0.0.1', port:" + server.getLocalPort() + ", connectionTimeout:2, recvMaxBufferSize:64, sendMaxBufferSize:"
				+ sendSize + "}, 'onRecv', 'onStatus']");
		// Accepted after the call returns: the backlog lets the app's connection complete before
		// accept takes it.
		peer = server.accept();
		peer.setSoTimeout(5000);
		return answer;
	}

	/** What the page got until a message holds text. */
	private String await(String text) throws Exception {
		StringBuilder got = new StringBuilder();
		for (long end = System.currentTimeMillis() + 5000; !got.toString().contains(text)
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			String messages = app.messages();
			got.append(messages == null ? "" : messages);
		}
		return got.toString();
	}

	private byte[] read(int count) throws Exception {
		byte[] bytes = new byte[count];
		new DataInputStream(peer.getInputStream()).readFully(bytes);
		return bytes;
	}

	private void send(byte[]... parts) throws Exception {
		OutputStream out = peer.getOutputStream();
		for (byte[] part : parts) {
			out.write(part);
			out.flush();
			// The 100 ms pause between parts makes it likely each part arrives as a separate read,
			// so the app has to join frames split across reads.
			Thread.sleep(100);
		}
	}

	@Test
	public void connectsSendsAndCloses() throws Exception {
		// sendMaxBufferSize 2 makes "hello" go out in chunks of at most 2 bytes, so progress shows
		// 2 of 5 and then 5 of 5.
		assertTrue(connect(2).contains("S01 BSocketManagerNew1 "));
		String got = call("sendData", "['hello', 'onProg']");
		assertEquals("hello", new String(read(5)));
		assertTrue(got, got.contains("JonProg(2,5)") && got.contains("JonProg(5,5)") && got.contains("S01 BSocketManagerNew2 "));

		assertTrue(call("sendDataList", "[[{val:'7f', packetType:'byte', dataType:'hex'}, {val:'7', packetType:'long'}, {val:'ab', packetType:'byte[]', length:'4'},"
				+ " {val:'hi', packetType:'byte[]', sizeField:{type:'short'}}, {val:'1', packetType:'short', endian:'little'}], '']")
				.contains("S01 BSocketManagerNew3 "));
		// 19 bytes: 7f; long 7 as 0000000000000007; "ab" padded to length 4 as 61620000; a short
		// size 0002 then 6869 for "hi"; short 1 little-endian as 0100.
		assertEquals("7f0000000000000007616200000002686901 00".replace(" ", ""), ByteConverter.toHexString(read(19), null));

		send("hi\n".getBytes());
		// The peer's "hi\n" reaches onRecv as "hi", without the newline.
		assertTrue(await("onRecv(\"hi\")").contains("JonRecv(\"hi\");"));
		peer.close();
		// Closing the peer's end is reported to onStatus as code -2.
		assertTrue(await("onStatus({").contains("JonStatus({\"code\":-2,\"message\":\"input, output stream error\"})"));
		assertTrue(call("close", "[]").contains("S01 BSocketManagerNew4 "));
	}

	@Test
	public void fieldsKeepTheirRangeEncodingAndLength() throws Exception {
		connect(64);
		String got = call("sendDataList", "[[{val:'aa', packetType:'byte', dataType:'hex'}, {val:'aa55', packetType:'short', dataType:'hex'},"
				+ " {val:'\uac00', packetType:'byte[]', length:'4', encoding:'euc-kr'}, {val:'abcdef', packetType:'byte[]', length:'4'},"
				+ " {val:'3ff0000000000000', packetType:'double', dataType:'hex', endian:'little'}], '']");
		assertTrue(got, got.contains("S01 BSocketManagerNew2 "));
		// aa; hex aa55 as a short; "가" in EUC-KR (b0a1) padded to 4; "abcdef" cut to 4 as
		// 61626364; 1.0 as a double (3ff0000000000000) written little-endian. That gives 1 + 2 + 4
		// + 4 + 8 = 19 bytes.
		assertEquals("aa aa55 b0a10000 61626364 000000000000f03f".replace(" ", ""), ByteConverter.toHexString(read(19), null));
	}

	@Test
	public void refusedConnectionGoesToTheStatusFunction() throws Exception {
		int port = server.getLocalPort();
		server.close();
		String got = call("connect", "[{ip:'127.0.0.1', port:" + port + ", connectionTimeout:2, recvMaxBufferSize:1, sendMaxBufferSize:1}, 'onRecv', 'onStatus']");
		// A refused connection to the closed port is reported as code -1 with the "connection
		// timeout error" message.
		assertTrue(got, got.contains("JonStatus({\"code\":-1,\"message\":\"connection timeout error\"})"));
	}

	@Test
	public void receivedFramesAreMappedByTheSelectedMessage() throws Exception {
		connect(64);
		// Frames start with the magic aa55 and carry their length as a short at offset 2; a
		// message is picked by the kind byte in its fields.
		assertTrue(call("setPacketSlice", "[[{magic:'aa55', size:4, lengthOffset:2, lengthType:'short'}]]").contains("S01 "));
		assertTrue(call("setMessageSelector", "[[{name:'ping', fields:[{name:'kind', packetType:'byte', val:'1'}, {name:'n', packetType:'int'}]},"
				+ " {name:'text', fields:[{name:'kind', packetType:'byte', val:'2'}, {name:'s', packetType:'byte[]', sizeField:{type:'byte'}}]}]]").contains("S01 "));

		// The leading 0 before the magic is skipped. The length 5 at offset 2 covers 01 00 00 01
		// 02, split over two sends, giving kind 1 and int 00000102 = 258.
		send(new byte[] { 0, (byte) 0xaa, 0x55, 0, 5, 1, 0 }, new byte[] { 0, 1, 2 });
		assertTrue(await("onRecv(").contains("JonRecv({\"message\":\"ping\",\"data\":{\"kind\":1,\"n\":258}});"));
		// a frame no message selects is dropped, and the next one is read
		send(new byte[] { (byte) 0xaa, 0x55, 0, 1, 3 });
		// Length 4: kind 2, then a byte size 2 and "hi".
		send(new byte[] { (byte) 0xaa, 0x55, 0, 4, 2, 2, 'h', 'i' });
		String got = await("onRecv(");
		assertTrue(got, got.contains("JonRecv({\"message\":\"text\",\"data\":{\"kind\":2,\"s\":\"hi\"}});") && !got.contains("\"kind\":3"));
	}

	@Test
	public void decoderChainsOpenTheFrameAndItsFields() throws Exception {
		connect(64);
		String key = "'000102030405060708090a0b0c0d0e0f'";
		// The frame's first byte carries its length. The frame is inflated, and the field s is
		// decrypted by the setMessage chain its converter index 0 refers to.
		assertTrue(call("setPacketSlice", "[[{size:1, lengthType:'byte'}]]").contains("S01 "));
		assertTrue(call("setPacketParsing", "[[[{type:'inflate'}]]]").contains("S01 "));
		assertTrue(call("setMessage", "[[[{type:'aes', key:" + key + ", iv:" + key + "}]]]").contains("S01 "));
		assertTrue(call("setMessageSelector", "[[{name:'m', fields:[{name:'s', packetType:'byte[]', converter:0}]}]]").contains("S01 "));
		// specs the parsers cannot read
		assertTrue(call("setPacketParsing", "[[[{type:'rot13'}]]]").contains("F09 BSocketManagerNew6 sERROR"));
		assertTrue(call("setMessage", "[[[{type:'aes', key:'01'}]]]").contains("F09 BSocketManagerNew7 sERROR"));
		assertTrue(call("setMessageSelector", "[[{name:'x', fields:[{name:'y', packetType:'char'}]}]]").contains("F09 BSocketManagerNew8 sERROR"));

		byte[] iv = new byte[16];
		for (int i = 0; i < 16; i++) {
			iv[i] = (byte) i;
		}
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv, "AES"), new IvParameterSpec(iv));
		Deflater deflater = new Deflater();
		deflater.setInput(aes.doFinal("secret".getBytes()));
		deflater.finish();
		byte[] frame = new byte[200];
		// The frame is built the other way round: AES-CBC with key and IV both 00..0f over
		// "secret", then deflated from index 1, with the deflated size stored in byte 0.
		int size = deflater.deflate(frame, 1, 199);
		frame[0] = (byte) size;
		send(Arrays.copyOf(frame, size + 1));
		String got = await("onRecv(");
		assertTrue(got, got.contains("JonRecv({\"message\":\"m\",\"data\":{\"s\":\"secret\"}});"));
		// No onStatus message means the connection stayed up through the decoding.
		assertFalse(got.contains("onStatus"));
	}
}
