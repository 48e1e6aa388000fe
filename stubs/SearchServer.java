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
 *
 * The cameras are devices too, so it also serves their pictures at /cam/<row>: a PNG in the row's
 * size showing the camera's title and local time, without a Content-Length for "nolength", a 404
 * for "down" and a text body for "text".
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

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
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] row = line.split("\\|");
			(row[1].equals("ADVERT") ? stub.adverts : stub.cameras).add(row);
		}
		in.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servlet/MobileCameoServ", exchange -> stub.search(exchange));
		server.createContext("/cam/", exchange -> stub.picture(exchange));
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
		String place = params.containsKey("q") ? params.get("q").trim() : "";
		int page = params.containsKey("p") ? Integer.parseInt(params.get("p")) : 1;
		String host = exchange.getRequestHeaders().getFirst("Host");

		List<Integer> matches = new ArrayList<Integer>();
		for (int i = 0; i < cameras.size(); i++)
			if (cameras.get(i)[0].equalsIgnoreCase(place))
				matches.add(i);
		StringBuilder answer = new StringBuilder(matches.size() + ":" + place + "\n");
		for (int m = (page - 1) * PAGE; m < Math.min(page * PAGE, matches.size()); m++) {
			String[] camera = cameras.get(matches.get(m));
			answer.append("http://" + host + "/cam/" + matches.get(m)).append('\0').append(camera[2]).append('\1')
					.append(camera[3]).append('\2').append(camera[1]).append('\n');
		}
		for (String[] advert : adverts)
			if (advert[0].equalsIgnoreCase(place))
				answer.append("iADVERTi\0").append(advert[2]).append('\1').append(advert[3]).append('\n');
		send(exchange, 200, "text/plain; charset=ISO-8859-1", answer.toString().getBytes("ISO-8859-1"), true);
	}

	void picture(HttpExchange exchange) throws IOException {
		String[] camera = cameras.get(Integer.parseInt(exchange.getRequestURI().getPath().substring(5)));
		String picture = camera[4];
		if (picture.equals("down")) {
			send(exchange, 404, "text/plain", "camera down".getBytes("ISO-8859-1"), true);
			return;
		}
		if (picture.equals("text")) {
			send(exchange, 200, "image/png", "this camera sends text, not a picture".getBytes("ISO-8859-1"), true);
			return;
		}
		String[] size = picture.split("[x ]");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		time.setTimeZone(TimeZone.getTimeZone("GMT" + camera[2]));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 90, 160));
		g.fillRect(0, 0, width, height / 2);
		g.setColor(new Color(60, 130, 60));
		g.fillRect(0, height / 2, width, height - height / 2);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 12));
		g.drawString(camera[1], 8, width / 10);
		g.drawString(time.format(new Date()) + " (UTC" + camera[2] + ")", 8, width / 5);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray(), !picture.endsWith("nolength"));
	}

	/** Sends the body, with its Content-Length unless withLength is false. */
	static void send(HttpExchange exchange, int status, String type, byte[] body, boolean withLength) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, withLength ? body.length : 0);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
