/*
 * Stand-in for the two web services that VeoMusic reads and that cannot be had here: the video
 * service (http://videos.example/videosplace/veomusic.php?query=N, the XML items of category N)
 * and the search page (http://vimeo.com/search?...&q=WORDS, an HTML list of the videos whose
 * title holds the words). One HTTP server on loopback answers both from a catalogue file; the app
 * reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort), so none of the
 * app's code changes.
 *
 * The catalogue holds one video a line, its fields separated by '|': category number, title,
 * link, thumbnail, length, description, downloads, author. Lines starting with '#' are skipped.
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebServicesStub {

	private static final String[] TAGS = { "title", "link", "thumbnail", "length", "description",
			"downloads", "author" };

	private final List<String[]> videos = new ArrayList<String[]>();

	private WebServicesStub(Path catalogue) throws IOException {
		for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#"))
				videos.add(line.split("\\|", -1));
		}
	}

	/** Serves the catalogue on a free loopback port and points the JVM's HTTP proxy at it. */
	public static HttpServer startAsProxy(Path catalogue) throws IOException {
		final WebServicesStub stub = new WebServicesStub(catalogue);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> stub.answer(exchange));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	// A proxied request names the whole URL, so the host tells the two services apart.
	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String body = null;
		if ("videos.example".equals(uri.getHost()) && uri.getPath().endsWith("/veomusic.php"))
			body = items(parameter(uri, "query"));
		else if ("vimeo.com".equals(uri.getHost()) && uri.getPath().equals("/search"))
			body = searchPage(parameter(uri, "q"));
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String parameter(URI uri, String name) {
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private String items(String category) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
		for (String[] video : videos) {
			if (!video[0].equals(category))
				continue;
			xml.append("<item>");
			for (int i = 0; i < TAGS.length; i++)
				xml.append('<').append(TAGS[i]).append('>').append(video[i + 1]).append("</").append(TAGS[i]).append('>');
			xml.append("</item>");
		}
		return xml.append("</items>").toString();
	}

	// Lists the videos whose title holds every word, each with its line number as the video id.
	private String searchPage(String words) {
		StringBuilder html = new StringBuilder("<html><body><ol class=\"results\">");
		int position = 0;
		for (int id = 0; id < videos.size(); id++) {
			String title = videos.get(id)[1];
			if (!holdsAll(title, words))
				continue;
			position++;
			html.append("<li data-position=\"").append(position).append("\"><a href=\"/").append(id)
					.append("\" title=\"").append(title).append("\"><img src=\"").append(videos.get(id)[3])
					.append("\"></a></li>");
		}
		return html.append("</ol></body></html>").toString();
	}

	private static boolean holdsAll(String title, String words) {
		String lower = title.toLowerCase(Locale.ROOT);
		for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (!lower.contains(word))
				return false;
		}
		return true;
	}
}
