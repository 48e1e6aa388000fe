/*
 * Stand-in for MobileCameo's search server, which can't be had here. It answers the search servlet
 * that SearchThread asks, on 127.0.0.1 only, from the cameras and adverts in stubs/cameras.txt.
 *
 *   java stubs/SearchServer.java [port]     (port 20006 unless given)
 *
 * GET /servlet/MobileCameoServ?q=<place>&p=<page>&s=n&mobile=<platform> answers "count:category"
 * and then one line a camera (url\0offset\1refresh\2title), ten a page, with the place's advert
 * (iADVERTi\0title\1url) last on each page. The place is matched without regard to case. The app
 * reads each byte as one character, so the answer is sent in ISO-8859-1.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SearchServer {
	static final int PAGE = 10;

	/** Rows of the data file: place|title|UTC offset|refresh|picture, or place|ADVERT|title|url. */
	final List<String[]> cameras = new ArrayList<String[]>();
	final List<String[]> adverts = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 20006, "stubs/cameras.txt");
		System.out.println("Search server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on this port (0 for a free one) with the data in this file. */
	static HttpServer start(int port, String data) throws IOException {
		final SearchServer stub = new SearchServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] row = line.split("\\|");
			(row[1].equals("ADVERT") ? stub.adverts : stub.cameras).add(row);
		}
		in.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servlet/MobileCameoServ", exchange -> stub.search(exchange));
		server.start();
		return server;
	}

	void search(HttpExchange exchange) throws IOException {
		System.out.println("GET " + exchange.getRequestURI());
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String place = params.containsKey("q") ? params.get("q") : "";
		int page = params.containsKey("p") ? Integer.parseInt(params.get("p")) : 1;
		String host = exchange.getRequestHeaders().getFirst("Host");

		List<Integer> matches = new ArrayList<Integer>();
		for (int i = 0; i < cameras.size(); i++)
			if (cameras.get(i)[0].equalsIgnoreCase(place.trim()))
				matches.add(i);
		StringBuilder answer = new StringBuilder(matches.size() + ":" + place + "\n");
		for (int m = (page - 1) * PAGE; m < Math.min(page * PAGE, matches.size()); m++) {
			String[] camera = cameras.get(matches.get(m));
			answer.append("http://" + host + "/cam/" + matches.get(m)).append('\0').append(camera[2]).append('\1')
					.append(camera[3]).append('\2').append(camera[1]).append('\n');
		}
		for (String[] advert : adverts)
			if (advert[0].equalsIgnoreCase(place.trim()))
				answer.append("iADVERTi\0").append(advert[2]).append('\1').append(advert[3]).append('\n');
		send(exchange, 200, "text/plain; charset=ISO-8859-1", answer.toString().getBytes("ISO-8859-1"));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
