// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * STAND-IN app patch server (a StandInServer endpoint). POST /app/info compares the appVersion the
 * app sends (none counts as 0) with the server's appVersion setting and answers
 * {body:{appPatch:{appId, appVersion, updateRequired: "Y"|"N", appUrl}}}; GET /app/file sends the
 * app package named by the appFile setting.
 */
final class AppPatchHandler implements HttpHandler {

	private final StandInServer server;

	AppPatchHandler(StandInServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = server.receive(exchange);
		File app = new File(server.setting("appFile", ""));
		if (path.equals("/app/info")) {
			String latest = server.setting("appVersion", "1.0.0");
			String sent = StandInServer.field(request, "appVersion");
			String appId = StandInServer.field(request, "appId");
			StandInServer.send(exchange, 200, "{\"body\":{\"appPatch\":{\"appId\":" + StandInServer.quote(appId == null ? "" : appId)
					+ ",\"appVersion\":" + StandInServer.quote(latest)
					+ ",\"updateRequired\":\"" + (compare(latest, sent == null ? "0" : sent) > 0 ? "Y" : "N")
					+ "\",\"appUrl\":" + StandInServer.quote(StandInServer.base(exchange) + "/app/file") + "}}}");
		} else if (path.equals("/app/file") && app.isFile()) {
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + app.getName() + "\"");
			StandInServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(app.toPath()));
		} else {
			StandInServer.send(exchange, 404, "not found: " + path);
		}
	}

	/** Dotted versions compared part by part as numbers (a missing or non-numeric part is 0). */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = Long.compare(part(x, i), part(y, i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
