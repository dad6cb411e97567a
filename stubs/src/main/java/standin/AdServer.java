// Stand-in for the ad server and the networks' HTTP APIs (not rebuilt): see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ad server and for the networks' HTTP APIs (not rebuilt): one HTTP server on the
 * loopback address, port 80, that answers each request from the request and its data folder
 * (stubs/data), and records and prints every hit.
 */
public class AdServer {

	/** One request the server got. */
	public static class Hit {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final String body;

		Hit(HttpExchange exchange, String body) {
			method = exchange.getRequestMethod();
			String p = exchange.getRequestURI().getPath();
			path = p.startsWith("/test/") ? p.substring(5) : p;
			query = parse(exchange.getRequestURI().getRawQuery());
			for (String name : exchange.getRequestHeaders().keySet()) {
				headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
			}
			this.body = body;
		}

		public String get(String name) {
			return query.get(name);
		}

		/** The host the request was sent to, without its port. */
		public String host() {
			String host = headers.get("host");
			return host == null ? "" : host.replaceAll(":\\d+$", "");
		}

		@Override
		public String toString() {
			return method + " " + path + " " + query + (body.isEmpty() ? "" : " body=" + body);
		}
	}

	private static AdServer server;

	public final File data;
	private final List<Hit> hits = new ArrayList<Hit>();
	private final Set<String> failing = new HashSet<String>();

	private AdServer(File data) throws IOException {
		this.data = data;
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
		http.createContext("/", this::handle);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts the server once for this process, on the data folder stubs/data. */
	public static synchronized AdServer start() throws IOException {
		if (server == null) {
			server = new AdServer(new File("stubs/data"));
		}
		server.reset();
		return server;
	}

	/** Forgets the hits and the failing paths. */
	public synchronized void reset() {
		hits.clear();
		failing.clear();
	}

	/** Answers 500 to every path that starts with the given prefix. */
	public synchronized void fail(String prefix) {
		failing.add(prefix);
	}

	public synchronized void heal() {
		failing.clear();
	}

	/** The hits whose path starts with the given prefix, in order. */
	public synchronized List<Hit> hits(String prefix) {
		List<Hit> list = new ArrayList<Hit>();
		for (Hit hit : hits) {
			if (hit.path.startsWith(prefix)) {
				list.add(hit);
			}
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Hit hit = new Hit(exchange, new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			boolean fails;
			synchronized (this) {
				hits.add(hit);
				fails = isFailing(hit.path);
			}
			System.out.println("[server] " + hit);
			if (fails) {
				send(exchange, 500, "text/plain", "failing".getBytes());
			} else {
				answer(exchange, hit);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private synchronized boolean isFailing(String path) {
		for (String prefix : failing) {
			if (path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private void answer(HttpExchange exchange, Hit hit) throws Exception {
		String path = hit.path;
		if (path.equals("/config")) {
			sendText(exchange, config(hit));
		} else if (path.startsWith("/count/") || path.equals("/record") || path.equals("/audience")) {
			sendText(exchange, "OK");
		} else if ("wap.casee.cn".equals(hit.host())) {
			casee(exchange, hit);
		} else if ("api.suizong.com".equals(hit.host())) {
			suizong(exchange, hit);
		} else if (path.startsWith("/maps/")) {
			geocode(exchange, hit);
		} else if (path.equals("/update") || path.startsWith("/apk/")) {
			update(exchange, hit);
		} else if (path.matches("/(custom|house|exchange|premium|recommend|images/.*)")) {
			house(exchange, hit);
		} else {
			notFound(exchange);
		}
	}

	public void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "not found".getBytes());
	}

	/**
	 * House ads (ration types 9, 27, 45, 48, 54) and their images: the ad is the file
	 * house/<nid>.json, the exchange's (which names no nid) house/exchange.json; images are
	 * house/images/<name>, sent as bytes (URL.getContent() gives no stream for image/*). A type-27
	 * request (/house) must carry the header c that the client signs it with. An unknown nid or a
	 * wrong c answers an error object, which is not a house ad.
	 */
	private void house(HttpExchange exchange, Hit hit) throws Exception {
		if (hit.path.startsWith("/images/")) {
			File image = new File(data, "house" + hit.path);
			if (hit.path.contains("..") || !image.isFile()) {
				notFound(exchange);
			} else {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(image.toPath()));
			}
			return;
		}
		String nid = hit.path.equals("/exchange") ? "exchange" : String.valueOf(hit.get("nid"));
		File ad = new File(data, "house/" + nid + ".json");
		if (!nid.matches("[\\w-]+") || !ad.isFile()) {
			sendText(exchange, "{\"error\":\"no house ad " + nid + "\"}");
		} else if (hit.path.equals("/house") && !houseCheck(hit).equals(hit.headers.get("c"))) {
			sendText(exchange, "{\"error\":\"bad c\"}");
		} else {
			sendText(exchange, text(ad));
		}
	}

	/** The c header of a type-27 request: MD5 of its parameters and the client's (placeholder) secret. */
	private static String houseCheck(Hit hit) throws Exception {
		String check = hit.get("appid") + hit.get("adtype") + hit.get("country") + "2" + hit.get("net") + hit.get("uuid") + hit.get("nid") + "YOUR_SIGNING_SECRET";
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(check.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * The host app's update and its APK file: /update?appid=KEY answers update/KEY.json of the
	 * data folder ({"package","verNum","des","url","verName","date"}), or [] when there is none;
	 * /apk/NAME sends the file apk/NAME.
	 */
	private void update(HttpExchange exchange, Hit hit) throws Exception {
		if (hit.path.equals("/update")) {
			File file = new File(data, "update/" + hit.get("appid") + ".json");
			sendText(exchange, file.isFile() ? text(file) : "[]");
			return;
		}
		String name = hit.path.substring("/apk/".length());
		File file = new File(data, "apk/" + name);
		if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
			notFound(exchange);
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/**
	 * The geocode service that the code names: latlng=LAT,LNG answers the place of
	 * geocode/places.json nearest to it (within one degree) as its locality and
	 * administrative_area_level_1, or no results.
	 */
	private void geocode(HttpExchange exchange, Hit hit) throws Exception {
		String[] latlng = String.valueOf(hit.get("latlng")).split(",");
		JSONArray places = new JSONArray(text(new File(data, "geocode/places.json")));
		JSONObject nearest = null;
		double best = 1;
		for (int i = 0; i < places.length() && latlng.length == 2; i++) {
			JSONObject place = places.getJSONObject(i);
			double d = Math.hypot(place.getDouble("lat") - Double.parseDouble(latlng[0]), place.getDouble("lng") - Double.parseDouble(latlng[1]));
			if (d <= best) {
				best = d;
				nearest = place;
			}
		}
		JSONArray results = new JSONArray();
		if (nearest != null) {
			JSONArray components = new JSONArray()
					.put(component(nearest.getString("locality"), "locality"))
					.put(component(nearest.getString("area"), "administrative_area_level_1"));
			results.put(new JSONObject().put("address_components", components));
		}
		JSONObject answer = new JSONObject().put("results", results).put("status", nearest == null ? "ZERO_RESULTS" : "OK");
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject component(String name, String type) throws Exception {
		return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type).put("political"));
	}

	/**
	 * Casee's ad API: GET /mo/Mogo.ad?_m=getAd&appid=... answers an ad for an appid named in
	 * casee/apps.json (appid -> ad name), "{}" for any other; then the ad's image (casee/logo.png,
	 * as application/octet-stream) and its landing page.
	 */
	private void casee(HttpExchange exchange, Hit hit) throws Exception {
		File folder = new File(data, "casee");
		if (hit.path.equals("/mo/Mogo.ad") && "getAd".equals(hit.get("_m"))) {
			JSONObject apps = new JSONObject(text(new File(folder, "apps.json")));
			String appid = hit.get("appid");
			if (appid == null || !apps.has(appid)) {
				sendText(exchange, "{}");
				return;
			}
			String adid = java.net.URLEncoder.encode("casee-" + appid, "UTF-8");
			JSONObject ad = new JSONObject();
			ad.put("adid", adid);
			ad.put("adurl", "http://wap.casee.cn/mo/land?adid=" + adid);
			ad.put("adname", apps.getString(appid));
			ad.put("url", "http://wap.casee.cn/mo/land?adid=" + adid);
			ad.put("ulogo", "http://wap.casee.cn/mo/logo.png?adid=" + adid);
			sendText(exchange, ad.toString());
		} else if (hit.path.equals("/mo/logo.png")) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(folder, "logo.png").toPath()));
		} else if (hit.path.equals("/mo/land")) {
			landing(exchange, "Casee", hit.get("adid"));
		} else {
			notFound(exchange);
		}
	}

	/**
	 * Suizong's ad API: POST /mobile/ADServerGetAPI, ADServerGetBodyAPI, ADServerShowAPI and
	 * ADServerClickAPI read their parameters from the request headers and check the adapter's
	 * pcheck (SHA-1 hex); results go back in response headers, the body call answers the ad's
	 * one-line HTML. An appkey not named in suizong/apps.json (appkey -> ad text) gets no ad.
	 */
	private void suizong(HttpExchange exchange, Hit hit) throws Exception {
		File file = new File(data, "suizong/apps.json");
		JSONObject apps = new JSONObject(text(file));
		String updatetime = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(file.lastModified()));
		Map<String, String> in = hit.headers;
		com.sun.net.httpserver.Headers out = exchange.getResponseHeaders();
		String appkey = in.get("appkey");
		boolean known = appkey != null && apps.has(appkey);
		String adid = "suizong-" + appkey;
		if (hit.path.equals("/mobile/ADServerGetAPI")) {
			String pcheck = sha1(appkey + in.get("uuid") + in.get("client") + in.get("ip") + in.get("density") + in.get("aw") + in.get("ah") + in.get("pw") + in.get("ph"));
			if (!known || !pcheck.equals(in.get("pcheck"))) {
				out.set("status", "0");
				out.set("msg", known ? "pcheck does not match" : "no ad for appkey " + appkey);
			} else {
				out.set("status", "1");
				out.set("adid", adid);
				out.set("updatetime", updatetime);
				out.set("width", in.get("aw"));
				out.set("height", in.get("ah"));
				out.set("refresh", "30");
				out.set("imps_url", "http://api.suizong.com/mobile/ADServerShowAPI");
				out.set("click_url", "http://api.suizong.com/mobile/ADServerClickAPI");
				out.set("price_type", "cpc");
				out.set("price", "0");
			}
			send(exchange, 200, "text/plain", new byte[0]);
		} else if (hit.path.equals("/mobile/ADServerGetBodyAPI")) {
			String id = String.valueOf(in.get("adid"));
			String key = id.startsWith("suizong-") ? id.substring(8) : "";
			if (!apps.has(key) || !sha1(id + in.get("updatetime")).equals(in.get("pcheck"))) {
				notFound(exchange);
				return;
			}
			String html = "<html><body style=\"margin:0;background:#16a085\"><a href=\"http://api.suizong.com/mobile/land?adid=" + id
					+ "\" style=\"display:block;height:50px;color:#ffffff\">" + apps.getString(key) + "</a></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else if (hit.path.equals("/mobile/ADServerShowAPI") || hit.path.equals("/mobile/ADServerClickAPI")) {
			String pcheck = sha1(appkey + in.get("uuid") + in.get("client") + in.get("ip") + in.get("adid") + in.get("updatetime") + in.get("pw") + in.get("ph"));
			out.set("result", known && adid.equals(in.get("adid")) && pcheck.equals(in.get("pcheck")) ? "1" : "0");
			send(exchange, 200, "text/plain", new byte[0]);
		} else if (hit.path.equals("/mobile/land")) {
			landing(exchange, "Suizong", hit.get("adid"));
		} else {
			notFound(exchange);
		}
	}

	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** A network's landing page for an ad, which a click opens. */
	private void landing(HttpExchange exchange, String network, String adid) throws IOException {
		String html = "<html><body><h1>" + network + " ad " + adid + "</h1></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The configuration of the app key, from its .config file in the offline file's format:
	 * banner or fullscreen by the client's ad type, cn or en by country; ["empty"] where the
	 * request's timestamp is the configuration's own.
	 */
	private String config(Hit hit) throws Exception {
		File file = new File(data, hit.get("appid") + ".config");
		if (!file.isFile()) {
			throw new IOException("no configuration for " + hit.get("appid"));
		}
		JSONObject all = new JSONObject(text(file));
		String kind = "128".equals(hit.get("client")) ? "fullscreen_" : "banner_";
		JSONObject config = all.getJSONObject(kind + ("cn".equalsIgnoreCase(hit.get("country")) ? "cn" : "en"));
		String timestamp = config.getJSONObject("extra").optString("timestamp");
		if (!timestamp.isEmpty() && timestamp.equals(hit.get("timestamp"))) {
			return "[\"empty\"]";
		}
		return config.toString();
	}

	public String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void sendText(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static Map<String, String> parse(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} else if (!pair.isEmpty()) {
					map.put(pair, "");
				}
			} catch (Exception e) {
				map.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
			}
		}
		return map;
	}
}
