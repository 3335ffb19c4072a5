/*
 * Stand-in for the desktop tool of live reflect: a TCP client of the app's R2 engine (port 50011 of
 * a debuggable app) that asks the app's info, then pushes every file of a folder into the app's
 * files/<title> folder (replace, in chunks of at most one 4 KB read each), or deletes files there,
 * and prints each reply. A request is sent only after the reply to the one before; an error or busy
 * reply ends the run. Plain Java, run from target/classes:
 *
 *   java -cp target/classes kr.ac.zenbebex.kulhouse.stubs.R2PushClient [-host H] [-port N]
 *       [-major N] [-title T] push FOLDER | delete PATH...
 *
 * -title is the folder under files (default www); -major is the protocol's major version (default
 * 0x11; 0 is not a version, and the app answers with its error packet).
 */
package kr.ac.zenbebex.kulhouse.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class R2PushClient {

	private static final int MINOR = 0;
	private static final int KIND_DELETE = 1, KIND_REPLACE = 3;
	/** The app reads at most 4096 bytes at a time; a chunk with its 23-byte header fits one read. */
	private static final int CHUNK = 4096 - 23;

	private final int major;
	private final DataInputStream in;
	private final DataOutputStream out;

	R2PushClient(Socket socket, int major) throws IOException {
		this.major = major;
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1", title = "www";
		int port = 50011, major = 0x11, i = 0;
		for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
			switch (args[i]) {
			case "-host": host = args[i + 1]; break;
			case "-port": port = Integer.decode(args[i + 1]); break;
			case "-major": major = Integer.decode(args[i + 1]); break;
			case "-title": title = args[i + 1]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		if (i + 1 >= args.length || !args[i].matches("push|delete")) {
			System.err.println("usage: R2PushClient [-host H] [-port N] [-major N] [-title T] push FOLDER | delete PATH...");
			System.exit(2);
		}
		try (Socket socket = new Socket(host, port)) {
			R2PushClient client = new R2PushClient(socket, major);
			String label = client.appInfo();
			boolean ok;
			if (args[i].equals("push")) {
				ok = client.push(new File(args[i + 1]), label, title);
			} else {
				ok = client.delete(Arrays.asList(args).subList(i + 1, args.length), label, title);
			}
			System.exit(ok ? 0 : 1);
		}
	}

	/** APP_INFO; returns the app's label. */
	String appInfo() throws IOException {
		out.write(new byte[] { (byte) major, MINOR, 0x22 });
		byte[] head = read(5);
		String pkg = readString(), label = readString();
		System.out.println("APP_INFO " + hex(head) + " package " + pkg + " label " + label);
		return label;
	}

	boolean push(File folder, String label, String title) throws IOException {
		Path root = folder.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (int col = 1; col <= files.size(); col++) {
			Path file = files.get(col - 1);
			byte[] data = Files.readAllBytes(file);
			String path = root.relativize(file).toString().replace(File.separatorChar, '/');
			if (!reflect(files.size(), col, KIND_REPLACE, label, title, path, data.length)
					|| data.length > 0 && !sendFile(files.size(), col, file.toFile().lastModified(), data)) {
				return false;
			}
		}
		return true;
	}

	boolean delete(List<String> paths, String label, String title) throws IOException {
		for (int col = 1; col <= paths.size(); col++) {
			if (!reflect(paths.size(), col, KIND_DELETE, label, title, paths.get(col - 1), 0)) {
				return false;
			}
		}
		return true;
	}

	/** REQ_REFLECT of file col of a batch of row files; its trailing field is the file's size. */
	private boolean reflect(int row, int col, int kind, String label, String title, String path, long size)
			throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(request);
		r.write(new byte[] { (byte) major, MINOR, 0x31 });
		r.writeShort(row);
		r.writeShort(col);
		r.writeByte(kind);
		for (String s : new String[] { label, title, path }) {
			byte[] text = s.getBytes(StandardCharsets.UTF_8);
			r.writeShort(text.length);
			r.write(text);
		}
		r.writeLong(size);
		out.write(request.toByteArray());
		out.flush();
		byte[] reply = read(5);
		String what = reply[2] == (byte) 0xC1 ? "error" : reply[4] == 0x10 ? "busy" : "accepted";
		System.out.println("REQ_REFLECT " + col + "/" + row + " " + (kind == KIND_DELETE ? "delete " : "replace ")
				+ path + " (" + size + " bytes) -> " + hex(reply) + " " + what);
		if (reply[2] == (byte) 0xC1) {
			error();
		}
		return what.equals("accepted");
	}

	/** The file's data as TX_REFLECT_SFILE chunks, each sent after the reply to the one before. */
	private boolean sendFile(int row, int col, long ts, byte[] data) throws IOException {
		int count = (data.length + CHUNK - 1) / CHUNK;
		for (int n = 1; n <= count; n++) {
			int from = (n - 1) * CHUNK, len = Math.min(CHUNK, data.length - from);
			out.write(new byte[] { (byte) major, KIND_REPLACE, 0x41 });
			out.writeShort(col);
			out.writeShort(row);
			out.writeLong(ts);
			out.writeShort(count);
			out.writeShort(n);
			out.writeInt(len);
			out.write(data, from, len);
			out.flush();
			byte[] tag = read(3);
			if (tag[2] == (byte) 0xC0) {
				System.out.println("TX_REFLECT_SFILE chunk " + n + "/" + count + " -> " + hex(tag) + " " + hex(read(2)) + " busy");
				return false;
			}
			System.out.println("TX_REFLECT_SFILE chunk " + n + "/" + count + " (" + len + " bytes) -> " + hex(tag)
					+ (tag[2] == 1 ? " received" : " failed"));
			if (tag[2] != 1 && count > 1) {
				error();
			}
			if (n == count) {
				byte[] done = read(6);
				System.out.println("  completion " + hex(done) + (done[2] == (byte) 0xC0 ? " written" : " failed"));
				if (done[2] != (byte) 0xC0) {
					error();
					return false;
				}
			}
		}
		return true;
	}

	/** The 8-byte error packet: four header bytes and the code. */
	private void error() throws IOException {
		byte[] head = read(4);
		int code = in.readInt();
		System.out.println("  error packet " + hex(head) + " code " + code);
	}

	private byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private String readString() throws IOException {
		return new String(read(in.readUnsignedShort()), StandardCharsets.UTF_8);
	}

	private static String hex(byte[] bytes) {
		List<String> parts = new ArrayList<>();
		for (byte b : bytes) {
			parts.add(String.format("%02X", b));
		}
		return String.join(" ", parts);
	}
}
