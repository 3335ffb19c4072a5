// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the barcode server, which can't be had here (hybridapp.xml's barcode plugin points
 * barcodeRegistServerUrl and qrcodeRegistServerUrl at it). It takes what MBarcode posts, the JSON
 * {"Contents": text, "CodeType": "CODE128"} (a QR code without CodeType), draws the code with zxing
 * and answers it as a PNG; a request it cannot draw gets 400 with the reason.
 */
public class BarcodeHandler implements HttpHandler {

	private static final Pattern FIELD = Pattern.compile("\"(Contents|CodeType)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String contents = null;
		BarcodeFormat format = BarcodeFormat.QR_CODE;
		try {
			for (Matcher m = FIELD.matcher(body); m.find(); ) {
				if (m.group(1).equals("Contents")) {
					contents = unescape(m.group(2));
				} else {
					format = format(unescape(m.group(2)));
				}
			}
			if (!"POST".equals(exchange.getRequestMethod()) || contents == null) {
				throw new IllegalArgumentException("POST {\"Contents\": text} expected");
			}
			boolean qrCode = format == BarcodeFormat.QR_CODE;
			BitMatrix matrix = new MultiFormatWriter().encode(contents, format, qrCode ? 300 : 400, qrCode ? 300 : 150,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} catch (Exception e) {
			// a bad request, or contents the format cannot hold
			send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** "CODE128", "QR_CODE", "EAN13"...: a zxing format, named with or without underscores. */
	private static BarcodeFormat format(String name) {
		for (BarcodeFormat format : BarcodeFormat.values()) {
			if (format.name().replace("_", "").equalsIgnoreCase(name.replace("_", ""))) {
				return format;
			}
		}
		throw new IllegalArgumentException("Unknown CodeType " + name);
	}

	/** The text of a JSON string's inside. */
	private static String unescape(String json) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
				default: break;
				}
			}
			text.append(c);
		}
		return text.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
