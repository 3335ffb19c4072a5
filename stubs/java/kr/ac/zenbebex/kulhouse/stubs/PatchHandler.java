// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN resource patch server (a StandInServer endpoint). POST /patch/info answers
 * {body:{appPatch:{appVersion, patchCount, ignoreConfirm, patchInformation:[{patchVersion, patchUrl}]}}}
 * listing the patches newer than the currentPatchVersion the app sends; GET /patch/file/VERSION
 * sends that patch's folder as a zip, encrypted in the patch file format that
 * com.solvador.util.crypto.FileDecryptor reads: 3 header bytes, the 16-byte AES key, 1 byte, then
 * blocks of [int length][AES/CBC/PKCS5 with a zero IV].
 */
final class PatchHandler implements HttpHandler {

	private final StandInServer server;

	PatchHandler(StandInServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = server.receive(exchange);
		if (path.equals("/patch/info")) {
			int current = number(StandInServer.field(request, "currentPatchVersion"));
			StringBuilder list = new StringBuilder();
			for (int version = Math.max(current, 0) + 1; version <= server.patches.size(); version++) {
				list.append(list.length() == 0 ? "" : ",").append("{\"patchVersion\":\"").append(version)
						.append("\",\"patchUrl\":").append(StandInServer.quote(StandInServer.base(exchange) + "/patch/file/" + version)).append('}');
			}
			int count = Math.max(server.patches.size() - Math.max(current, 0), 0);
			StandInServer.send(exchange, 200, "{\"body\":{\"appPatch\":{\"appVersion\":" + StandInServer.quote(server.setting("appVersion", "1.0.0"))
					+ ",\"patchCount\":\"" + count + "\",\"ignoreConfirm\":" + StandInServer.quote(server.setting("ignoreConfirm", "N"))
					+ ",\"patchInformation\":[" + list + "]}}}");
		} else if (path.startsWith("/patch/file/") && number(path.substring(12)) >= 1 && number(path.substring(12)) <= server.patches.size()) {
			int version = number(path.substring(12));
			try {
				byte[] file = encrypt(zip(server.patches.get(version - 1).toPath()));
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"patch" + version + ".zip\"");
				StandInServer.send(exchange, 200, "application/octet-stream", file);
			} catch (GeneralSecurityException e) {
				StandInServer.send(exchange, 500, e.toString());
			}
		} else {
			StandInServer.send(exchange, 404, "no such patch: " + path);
		}
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The folder's files, by their paths below it. */
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static byte[] encrypt(byte[] plain) throws IOException, GeneralSecurityException {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[3]);
		out.write(key);
		out.write(0);
		for (int start = 0; start < plain.length; start += 65536) {
			byte[] block = cipher.doFinal(Arrays.copyOfRange(plain, start, Math.min(start + 65536, plain.length)));
			out.writeInt(block.length);
			out.write(block);
		}
		out.flush();
		return bytes.toByteArray();
	}
}
