// Stand-in for the content server the app downloads from (application descriptor, TourML tours and media), the show
// start-time service and SNTP server of synchronised stops, and the YouTube video info service: serves a content folder
// over HTTP (and SNTP over UDP) on this machine, JDK and Gson only, with no canned answers; its JSON files
// answer and take changes the way the triggering REST API does.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a content folder at http://127.0.0.1:&lt;port&gt;/ (the base the app calls serverURI):
 * <ul>
 * <li>GET &lt;base&gt;test: 200 (the reachability check of ServerManager);</li>
 * <li>GET &lt;base&gt;app/&lt;id&gt;: the file app/&lt;id&gt;.xml of the folder (application descriptor);</li>
 * <li>GET &lt;base&gt;synchro/&lt;poiCode&gt;: {"beginning": ms, "poiCode": n} of the show of that POI, which the
 * first request starts (beginning: that moment, server clock, ms since 1970);</li>
 * <li>GET &lt;base&gt;get_video_info?video_id=&lt;id&gt;: the video info form YouTubeExtractor reads, whose one mp4
 * stream is &lt;base&gt;youtube/&lt;id&gt;.mp4 of the folder (status=fail when that file is missing);</li>
 * <li>GET &lt;base&gt;&lt;path&gt;: the file &lt;path&gt; of the folder (tour XML, media);</li>
 * <li>JSON data (the triggering API): a path with no file of its own is looked up in the JSON file
 * named by its longest prefix (&lt;prefix&gt;.json), the rest of the path walking into it (an object's
 * member by name, a '-' in the name also reading '_', as the path triggers/sous-zones names the member
 * sous_zones of triggers.json; a list's element by its "id" or "uuid"). GET answers that node; POST to a list
 * replaces the element with the body's id (or adds the body); PUT replaces the element the path
 * names (a word after it, such as /replace, names the action); DELETE removes the node. The
 * changed file is written back. A GET with target=&lt;t&gt; in its query (getTriggers) leaves out each beacon
 * config of another target (an object whose "target" is not t) and each list element holding one as a
 * member object (a badge's configBeacon).</li>
 * <li>anything else, or a missing file: 404.</li>
 * </ul>
 * The query string (e.g. ?versionID=X) plays no part in the lookup. An SNTP server (RFC 4330, server mode, this
 * machine's clock) answers on the UDP port of the same number.
 */
public class ContentServer {

	private final File contentDir;

	private final int port;

	private HttpServer server;

	private ExecutorService executor;

	private DatagramSocket sntp;

	/** Beginning (ms since 1970) of each show started, by POI code. */
	private final Map<String, Long> shows = new ConcurrentHashMap<String, Long>();

	/**
	 * @param contentDir the folder to serve
	 * @param port the port to listen on, 0 for any free port
	 */
	public ContentServer(File contentDir, int port) {
		this.contentDir = contentDir;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		// One thread per request, so a client that stops reading (a paused download) holds no
		// other request up.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();

		sntp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()));
		Thread sntpThread = new Thread("sntp") {
			@Override
			public void run() {
				answerSntp();
			}
		};
		sntpThread.setDaemon(true);
		sntpThread.start();
	}

	/**
	 * Answers each client request until the socket is closed: originate = the request's transmit time, receive and
	 * transmit = now, stratum 1.
	 */
	private void answerSntp() {
		byte[] packet = new byte[48];
		while (!sntp.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(packet, packet.length);
				sntp.receive(request);
				long received = System.currentTimeMillis();
				if (request.getLength() < 48 || (packet[0] & 0x7) != 3) {
					continue;
				}
				System.arraycopy(packet, 40, packet, 24, 8);
				packet[0] = (byte) (packet[0] & 0x38 | 4); // leap 0, the client's version, mode server
				packet[1] = 1;
				System.arraycopy("LOCL".getBytes("US-ASCII"), 0, packet, 12, 4);
				writeNtpTime(packet, 16, received);
				writeNtpTime(packet, 32, received);
				writeNtpTime(packet, 40, System.currentTimeMillis());
				sntp.send(new DatagramPacket(packet, 48, request.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or one bad exchange
			}
		}
	}

	/** ms since 1970 as an NTP timestamp: seconds since 1900 (wrapping in 2036), then the fraction. */
	private static void writeNtpTime(byte[] packet, int offset, long ms) {
		long seconds = ms / 1000 + 2208988800L;
		long fraction = (ms % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
			packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			sntp.close();
			server = null;
		}
	}

	/**
	 * The port listened on (the chosen one when constructed with 0).
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();

		// getPath() holds no query string
		String path = exchange.getRequestURI().getPath();
		String relative = path.startsWith("/") ? path.substring(1) : path;

		if (!new File(contentDir, relative).isFile() && serveJson(exchange, method, relative)) {
			return;
		}
		if (!method.equals("GET") && !method.equals("HEAD")) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}

		if (relative.equals("test")) {
			send(exchange, 200, "text/plain", "OK\n".getBytes("UTF-8"));
			return;
		}

		if (relative.matches("synchro/\\d+")) {
			String poiCode = relative.substring("synchro/".length());
			shows.putIfAbsent(poiCode, System.currentTimeMillis());
			send(exchange, 200, "application/json", ("{\"beginning\": " + shows.get(poiCode) + ", \"poiCode\": " + poiCode + "}").getBytes("UTF-8"));
			return;
		}
		if (relative.equals("get_video_info")) {
			sendVideoInfo(exchange);
			return;
		}

		File file;
		if (relative.startsWith("app/")) {
			file = new File(contentDir, "app/" + relative.substring("app/".length()) + ".xml");
		} else {
			file = new File(contentDir, relative);
		}

		// only regular files inside the content folder are served
		String root = contentDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(root) || !file.isFile()) {
			send(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes("UTF-8"));
			return;
		}

		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", "" + file.length());
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The JSON data rule of the class comment; false when no prefix of the path has a JSON file.
	 */
	private synchronized boolean serveJson(HttpExchange exchange, String method, String relative) throws IOException {
		String[] segments = relative.split("/");
		int prefix = segments.length;
		File file = null;
		while (prefix > 0) {
			file = new File(contentDir, join(segments, 0, prefix) + ".json");
			if (file.getCanonicalPath().startsWith(contentDir.getCanonicalPath() + File.separator) && file.isFile()) {
				break;
			}
			prefix--;
		}
		if (prefix == 0) {
			return false;
		}

		JsonElement root;
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			root = new JsonParser().parse(reader);
		} finally {
			reader.close();
		}

		// walk the rest of the path, keeping each node's parent
		JsonElement parent = null;
		JsonElement node = root;
		String key = null;
		int i = prefix;
		for (; i < segments.length; i++) {
			JsonElement child = child(node, segments[i]);
			if (child == null) {
				break;
			}
			parent = node;
			node = child;
			key = segments[i];
		}
		boolean walked = i == segments.length;

		JsonElement answer = node;
		if (method.equals("POST") && walked && node.isJsonArray()) {
			JsonObject body = readBody(exchange).getAsJsonObject();
			JsonArray list = node.getAsJsonArray();
			JsonElement old = child(list, idOf(body));
			if (old != null) {
				list.set(indexOf(list, old), body);
			} else {
				list.add(body);
			}
			answer = body;
		} else if (method.equals("PUT") && parent != null && i >= segments.length - 1) {
			answer = readBody(exchange);
			replace(parent, key, node, answer);
		} else if (method.equals("DELETE") && walked && parent != null) {
			replace(parent, key, node, null);
			answer = null;
		} else if (!method.equals("GET") || !walked) {
			send(exchange, 404, "text/plain", ("Not found: " + relative + "\n").getBytes("UTF-8"));
			return true;
		}

		String target = parameter(exchange, "target");
		if (method.equals("GET") && target != null) {
			otherTarget(answer, target);
		}
		if (!method.equals("GET")) {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(root.toString());
			} finally {
				writer.close();
			}
		}
		send(exchange, 200, "application/json", answer == null ? new byte[0] : answer.toString().getBytes("UTF-8"));
		return true;
	}

	/**
	 * The decoded value of a query parameter of the request; null if absent.
	 */
	private static String parameter(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/**
	 * Removes from the lists in node each object that is, or holds as a member object, a beacon config of
	 * another target than target; true if node itself is or holds one.
	 */
	private static boolean otherTarget(JsonElement node, String target) {
		if (node == null) {
			return false;
		}
		if (node.isJsonArray()) {
			JsonArray list = node.getAsJsonArray();
			for (int i = list.size() - 1; i >= 0; i--) {
				if (otherTarget(list.get(i), target)) {
					list.remove(i);
				}
			}
		} else if (node.isJsonObject()) {
			JsonElement own = node.getAsJsonObject().get("target");
			if (own != null && own.isJsonPrimitive() && !own.getAsString().equals(target)) {
				return true;
			}
			for (Map.Entry<String, JsonElement> member : node.getAsJsonObject().entrySet()) {
				if (otherTarget(member.getValue(), target)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String join(String[] segments, int from, int to) {
		StringBuilder joined = new StringBuilder();
		for (int i = from; i < to; i++) {
			joined.append(i > from ? "/" : "").append(segments[i]);
		}
		return joined.toString();
	}

	/**
	 * An object's member by name, or a list's element whose "id" (or "uuid") is the name; null if none.
	 */
	private static JsonElement child(JsonElement node, String name) {
		if (node.isJsonObject()) {
			return node.getAsJsonObject().get(member(node.getAsJsonObject(), name));
		}
		if (node.isJsonArray()) {
			for (JsonElement element : node.getAsJsonArray()) {
				if (element.isJsonObject() && name.equals(idOf(element.getAsJsonObject()))) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * The member of object that a path segment names: the name itself, else with each '-' read as '_'.
	 */
	private static String member(JsonObject object, String name) {
		return object.has(name) ? name : name.replace('-', '_');
	}

	private static String idOf(JsonObject object) {
		JsonElement id = object.has("id") ? object.get("id") : object.get("uuid");
		return id == null || id.isJsonNull() ? null : id.getAsString();
	}

	private static int indexOf(JsonArray list, JsonElement element) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts value (null: removes) in place of the child at key of parent.
	 */
	private static void replace(JsonElement parent, String key, JsonElement child, JsonElement value) {
		if (parent.isJsonObject()) {
			key = member(parent.getAsJsonObject(), key);
			if (value == null) {
				parent.getAsJsonObject().remove(key);
			} else {
				parent.getAsJsonObject().add(key, value);
			}
		} else {
			JsonArray list = parent.getAsJsonArray();
			if (value == null) {
				list.remove(indexOf(list, child));
			} else {
				list.set(indexOf(list, child), value);
			}
		}
	}

	private static JsonElement readBody(HttpExchange exchange) throws IOException {
		Reader reader = new InputStreamReader(exchange.getRequestBody(), "UTF-8");
		try {
			return new JsonParser().parse(reader);
		} finally {
			reader.close();
		}
	}

	private void sendVideoInfo(HttpExchange exchange) throws IOException {
		String id = parameter(exchange, "video_id");
		String info;
		if (id != null && id.matches("[\\w-]+") && new File(contentDir, "youtube/" + id + ".mp4").isFile()) {
			String stream = "url=" + URLEncoder.encode("http://127.0.0.1:" + getPort() + "/youtube/" + id + ".mp4", "UTF-8")
					+ "&type=" + URLEncoder.encode("video/mp4; codecs=\"avc1.42E01E\"", "UTF-8") + "&quality=small";
			info = "status=ok&video_id=" + id + "&url_encoded_fmt_stream_map=" + URLEncoder.encode(stream, "UTF-8");
		} else {
			info = "status=fail&reason=" + URLEncoder.encode("This video is unavailable", "UTF-8");
		}
		send(exchange, 200, "application/x-www-form-urlencoded", info.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".xml")) return "application/xml; charset=utf-8";
		if (lower.endsWith(".html")) return "text/html; charset=utf-8";
		if (lower.endsWith(".png")) return "image/png";
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".mp4")) return "video/mp4";
		if (lower.endsWith(".zip")) return "application/zip";
		if (lower.endsWith(".json")) return "application/json";
		return "application/octet-stream";
	}

	/**
	 * Runs until killed. Arguments: content folder (default stubs/content), port (default 8080).
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "stubs/content");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		if (!dir.isDirectory()) {
			System.err.println("No content folder: " + dir.getAbsolutePath());
			System.exit(1);
		}
		final ContentServer contentServer = new ContentServer(dir, port);
		contentServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				contentServer.stop();
			}
		});
		System.out.println("Serving " + dir.getAbsolutePath() + " at http://127.0.0.1:" + contentServer.getPort() + "/ (SNTP on UDP port " + contentServer.getPort() + ")");
	}
}
