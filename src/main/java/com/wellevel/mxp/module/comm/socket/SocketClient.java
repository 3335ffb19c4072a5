/*
 * TCP client that connects with a timeout and then runs a background thread. That thread reads
 * into fixed-size buffers and hands each chunk to a listener. Outgoing data is written in chunks
 * of the send buffer size, with a progress call after each chunk. sendPackets first encodes a list
 * of PacketField entries into one byte array: numbers in a chosen radix and byte order, or strings
 * with an optional fixed length or length prefix. Connect and stream failures are reported, logged
 * and turned into status JSON on the listener: code -1 for a failed connect, and -2 for stream
 * errors or end of stream.
 */
package com.wellevel.mxp.module.comm.socket;

import android.os.Handler;

import com.wellevel.mxp.module.comm.bridge.BSocketManagerNew;
import com.wellevel.mxp.module.comm.listener.Listeners;
import com.wellevel.mxp.module.comm.util.ByteConverter;
import com.wellevel.mxp.module.codec.ByteUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketClient {
	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * Milliseconds; 10 seconds until setConnectTimeout replaces it.
	 */
	private int connectTimeout = 1000 * 10;
	/**
	 * With the default of one byte, each read and each write handles a single byte unless the
	 * setters raise it.
	 */
	private int receiveBufferSize = 1;
	private int sendBufferSize = 1;
	private Listeners.ResponseListener listener;
	private Handler handler;

	public final void connect(String server, int port, BSocketManagerNew listener) {
		try {
			this.listener = listener;
			InetSocketAddress socAddress = new InetSocketAddress(server, port);
			socket = new Socket();
			// Blocks the calling thread until connected or until connectTimeout milliseconds pass.
			socket.connect(socAddress, connectTimeout);
			inputStream = socket.getInputStream();

			outputStream = socket.getOutputStream();

			final SocketClient client = this;
			Runnable task = new Runnable() {
				@Override
				public final void run() {
					try {
						while (true) {
							// The size is read on each pass, so every chunk given to onBytes holds
							// at most receiveBufferSize bytes; one message can arrive over several
							// calls.
							byte[] buffer = new byte[client.receiveBufferSize];
							int br = client.inputStream.read(buffer);
							// read returns -1 at end of stream, so a peer closing the connection
							// is reported as code -2 and the thread stops.
							if (br < 0) {
								JSONObject data = new JSONObject();
								data.put("code", -2);
								data.put("message", "input, output stream error");
								client.listener.onJson(data);
								return;
							}
							if (br > 0) {
								byte[] receive = new byte[br];
								// Copies only the bytes read, so the listener never sees buffer
								// content past br.
								System.arraycopy(buffer, 0, receive, 0, br);
								LogUtil.log("MSocketManager",
										"receive data " + ByteConverter.toHexString(receive, null));
								client.listener.onBytes(receive);
							}
						}

					} catch (Exception e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("MSocketManager", e);
						return;
					}
				}

			};
			Thread t = new Thread(task);
			t.start();

		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MSocketManager", e);
			try {
				JSONObject data = new JSONObject();
				data.put("code", -1);
				data.put("message", "connection timeout error");
				listener.onJson(data);
			} catch (JSONException e1) {
				LogUtil.log("MSocketManager", e1);
				return;
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			try {
				JSONObject data = new JSONObject();
				data.put("code", -1);
				data.put("message", "connection timeout error");
				listener.onJson(data);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			LogUtil.log("MSocketManager", e);
		}

	}

	public final void setConnectTimeout(int timeoutInSec) {
		// e.g. 5 becomes 5000 ms.
		connectTimeout = timeoutInSec * 1000;
	}

	public final void setReceiveBufferSize(int sizeInBytes) {
		receiveBufferSize = sizeInBytes;
	}

	public final void setSendBufferSize(int sizeInBytes) {
		sendBufferSize = sizeInBytes;
	}

	public final void sendBytes(byte[] bytes) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			// For a ByteArrayInputStream, available is the remaining byte count, so total is the
			// full array length.
			int total = in.available();
			int curr = 0;
			byte[] buffer = new byte[sendBufferSize];
			int br = in.read(buffer, 0, sendBufferSize);
			// e.g. 10 bytes with sendBufferSize 4 writes 4, 4 and 2 bytes and reports progress
			// 4/10, 8/10, 10/10. Each next read comes before the progress call, and read returns
			// -1 once drained. With sendBufferSize 0 the first read returns 0 and nothing is
			// written.
			while (br > 0) {
				curr += br;
				outputStream.write(buffer, 0, br);
				byte[] sent = new byte[br];
				System.arraycopy(buffer, 0, sent, 0, br);
				LogUtil.log("MSocketManager", "send data " + ByteConverter.toHexString(sent, null));

				in.available();
				br = in.read(buffer, 0, sendBufferSize);
				listener.onProgress(curr, total);
			}
			outputStream.flush();
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			try {
				JSONObject data = new JSONObject();
				data.put("code", -2);
				data.put("message", "input, output stream error");
				listener.onJson(data);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			LogUtil.log("MSocketManager", e);
		}
	}

	public final void sendPackets(ArrayList<PacketField> fields) {
		// An empty list encodes to an empty array, which sends nothing and reports no progress.
		byte[] bytes = buildPacketBytes(fields);
		sendBytes(bytes);
	}

	public final void close() {
		try {
			if (inputStream != null) {
				this.inputStream.close();
			}
			if (outputStream != null) {
				this.outputStream.close();
			}
			if (socket.isConnected()) {
				this.socket.close();
			}
			if (handler != null) {
				if (handler.getLooper() != null) {
					handler.getLooper().quit();
				}
			}
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			try {
				JSONObject data = new JSONObject();
				data.put("code", -2);
				data.put("message", "input, output stream error");
				listener.onJson(data);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			LogUtil.log("MSocketManager", e);
		}
	}

	private byte[] buildPacketBytes(List<PacketField> fields) {

		if (fields == null || fields.size() == 0) {
			return new byte[0];
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The radix is chosen per field from dataType: "hex" gives 16, "octal" gives 8, anything
		// else gives 10.
		int radix = 10;
		try {
			for (int i = 0; i < fields.size(); i++) {
				PacketField packetField = fields.get(i);
				String packetType = packetField.packetType;
				String val = packetField.val;
				String length = packetField.length;
				String sizeFieldType = packetField.sizeFieldType;
				String encoding = packetField.encoding;
				String dataType = packetField.dataType;
				String endian = packetField.endian;

				if (dataType.equals("hex")) {
					radix = 16;
				} else if (dataType.equals("octal")) {
					radix = 8;
				} else {
					radix = 10;
				}

				// All fields go into one in-memory stream, so nothing is sent until every field is
				// encoded; an exception in any field drops the whole packet.
				dos = writeField(dos, packetType, val, length, sizeFieldType, encoding, radix, endian);
			}

		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MSocketManager", e);
			return null;
		}

		return baos.toByteArray();
	}

	private DataOutputStream writeField(DataOutputStream dos, String packetType, String val, String length,
			String sizeFieldType, String encoding, int radix, String endian) throws IOException {
		// DataOutputStream writes big-endian. For "little", each branch reverses the bytes first,
		// e.g. short 0x1234 is written as 34 12 instead of 12 34.
		if (packetType.equals("byte")) {
			// The cast keeps the low 8 bits, so hex "FF" writes 0xFF and decimal 300 writes 0x2C.
			byte byteVal = (byte) Integer.parseInt(val, radix);
			dos.writeByte(byteVal);
		} else if (packetType.equals("short")) {
			short shortVal = (short) Integer.parseInt(val, radix);
			if ("little".equals(endian)) {
				shortVal = Short.reverseBytes(shortVal);
			}
			dos.writeShort(shortVal);
		} else if (packetType.equals("int")) {
			// Parsing as long lets unsigned values such as hex "FFFFFFFF" fit; the cast to int
			// then gives -1 with the same bits.
			int intVal = (int) Long.parseLong(val, radix);
			if ("little".equals(endian)) {
				intVal = Integer.reverseBytes(intVal);
			}
			dos.writeInt(intVal);
		} else if (packetType.equals("long")) {
			long longVal = Long.parseLong(val, radix);
			if ("little".equals(endian)) {
				longVal = Long.reverseBytes(longVal);
			}
			dos.writeLong(longVal);
		} else if (packetType.equals("float")) {
			// Decimal values are parsed as floating point. Hex or octal values are taken as the
			// raw IEEE 754 bits, e.g. hex "3F800000" writes the bits of 1.0f.
			if (radix == 10) {
				float floatVal = Float.parseFloat(val);
				if ("little".equals(endian)) {
					int intVal = Float.floatToIntBits(floatVal);
					intVal = Integer.reverseBytes(intVal);
					floatVal = Float.intBitsToFloat(intVal);
				}
				dos.writeFloat(floatVal);
			} else {
				int intVal = (int) Long.parseLong(val, radix);
				if ("little".equals(endian)) {
					intVal = Integer.reverseBytes(intVal);
				}
				dos.writeInt(intVal);
			}
		} else if (packetType.equals("double")) {
			if (radix == 10) {
				double doubleVal = Double.parseDouble(val);
				if ("little".equals(endian)) {
					long longVal = Double.doubleToLongBits(doubleVal);
					longVal = Long.reverseBytes(longVal);
					doubleVal = Double.longBitsToDouble(longVal);
				}
				dos.writeDouble(doubleVal);
			} else {
				long longVal = Long.parseLong(val, radix);
				if ("little".equals(endian)) {
					longVal = Long.reverseBytes(longVal);
				}
				dos.writeLong(longVal);
			}
		} else if (packetType.equals("byte[]")) {
			// 1)문자열을 bytes배열로 변환해서 writer해주면 됨.
			// 2)고정길이 문자열이면 고정길이에 문자열을 붙이고, 문자열 부족분은 null byte로 채움.
			// 3)코드변환시 encodingType으로 처리.(euc-kr,utf-8)
			if (!length.equals("")) {
				// The string's bytes are copied into a zero-filled array of the fixed length. So
				// "AB" with length 4 writes A, B and two zero bytes, and longer text is cut to the
				// length.
				int fixedLen = Integer.parseInt(length);
				byte[] fixedBytes = new byte[fixedLen];
				byte[] encoded = encoding.equals("") ? val.getBytes() : val.getBytes(encoding);
				System.arraycopy(encoded, 0, fixedBytes, 0, Math.min(encoded.length, fixedLen));
				dos.write(fixedBytes);
			} else {
				byte[] encoded = null;
				if (encoding.equals("")) {
					encoded = val.getBytes();
				} else {
					encoded = val.getBytes(encoding);
					// With an encoding and a hex or octal dataType, the encoded text is passed
					// through ByteUtil.hexToBytes, and that result is written instead.
					String text = new String(encoded);
					if (radix != 10) {
						encoded = ByteUtil.hexToBytes(text);
					}
				}
				// The byte count is written as a decimal-parsed field of sizeFieldType with the
				// same endian. e.g. "short" with 5 bytes writes 00 05, or 05 00 for "little". An
				// empty sizeFieldType matches no branch, so no prefix is written.
				String sizeStr = Integer.toString(encoded.length);
				writeField(dos, sizeFieldType, sizeStr, null, null, null, 10, endian);
				dos.write(encoded);
			}
		}
		return dos;
	}
}
