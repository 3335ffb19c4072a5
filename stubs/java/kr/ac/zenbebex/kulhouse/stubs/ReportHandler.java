// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * STAND-IN report server (a StandInServer endpoint, the app's report destination). POST
 * /report/reportable.rest takes the device information and answers the report level the server is
 * set to (reportLevel); POST /report/report.rest takes a report. Both are printed and kept.
 */
final class ReportHandler implements HttpHandler {

	private final StandInServer server;

	ReportHandler(StandInServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		server.receive(exchange);
		if (path.equals("/report/reportable.rest")) {
			StandInServer.send(exchange, 200, server.setting("reportLevel", "DEBUG"));
		} else if (path.equals("/report/report.rest")) {
			StandInServer.send(exchange, 200, "");
		} else {
			StandInServer.send(exchange, 404, "not found: " + path);
		}
	}
}
