// Stand-in for two web services the client asks over HTTP, answered from a data file (stubs/web/topix-parex.json):
// - JLR Topix (TopixClient, JAGUARVINCHECK/LANDROVERVINCHECK): GET /campaigns?vin=&brand= answers
//   {"campaigns":[{"code","description","status"}]} from "topix"/<brand>/<VIN> (none for a VIN it does not hold), or
//   the HTTP status and message of "topixErrors"/<VIN>;
// - parexparts.com (DMSTools.parexCheckPart, QUERYPAREX): GET /SearchParts.aspx?partno=&brand= answers the result page
//   the client parses: in span#ctl00_ContentLeft_lb_results a summary table and a second table with one row per
//   "parex"/<brand>/<partno> entry (its first cell the country). The name www.parexparts.com is pointed at 127.0.0.1
//   by the hosts file stubs/web/hosts (-Djdk.net.hosts.file), so this stand-in listens on port 80 by default.
package de.bravania.stubs.dat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Entities;

public class TopixParexStandin {

	private final JSONObject data;

	public TopixParexStandin(File dataFile, int port) throws IOException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/campaigns", this::campaigns);
		server.createContext("/SearchParts.aspx", this::searchParts);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/web/topix-parex.json");
		new TopixParexStandin(dataFile, port);
		System.out.println("Topix/Parex stand-in on http://127.0.0.1:" + port + " (start the client with -Dbravania.jlr.topix.url=http://127.0.0.1:"
				+ port + " -Djdk.net.hosts.file=stubs/web/hosts)");
	}

	private void campaigns(HttpExchange exchange) throws IOException {
		Map<String, String> query = DatStandin.query(exchange);
		JSONObject error = data.getJSONObject("topixErrors").optJSONObject(String.valueOf(query.get("vin")));
		if (error != null) {
			DatStandin.reply(exchange, error.getInt("status"), "text/plain; charset=UTF-8", error.getString("message").getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject brand = data.getJSONObject("topix").optJSONObject(String.valueOf(query.get("brand")));
		JSONArray campaigns = brand == null ? null : brand.optJSONArray(String.valueOf(query.get("vin")));
		JSONObject answer = new JSONObject().put("campaigns", campaigns == null ? new JSONArray() : campaigns);
		DatStandin.reply(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void searchParts(HttpExchange exchange) throws IOException {
		Map<String, String> query = DatStandin.query(exchange);
		JSONObject brand = data.getJSONObject("parex").optJSONObject(String.valueOf(query.get("brand")));
		JSONArray rows = brand == null ? null : brand.optJSONArray(String.valueOf(query.get("partno")));
		rows = rows == null ? new JSONArray() : rows;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Parex (stand-in)</title></head><body>")
				.append("<span id=\"ctl00_ContentLeft_lb_results\"><table><tbody><tr><td>").append(rows.length())
				.append(" Treffer</td></tr></tbody></table><table><thead><tr><th>Country</th><th>Supplier</th><th>Qty</th></tr></thead><tbody>");
		for (int i = 0; i < rows.length(); i++) {
			html.append("<tr>");
			for (Object cell : rows.getJSONArray(i))
				html.append("<td>").append(Entities.escape(String.valueOf(cell))).append("</td>");
			html.append("</tr>");
		}
		html.append("</tbody></table></span></body></html>");
		DatStandin.reply(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}
}
