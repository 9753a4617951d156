/* Stand-in for a messaging gateway (UMG): not the product. See README "Stand-ins". */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.subethamail.smtp.server.SMTPServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A messaging gateway on 127.0.0.1: POST /register takes registrations and deregistrations,
 * GET and POST /lookup answer from its data file and its registered endpoints, and SMTP writes each
 * message received to a file of its mail folder. It prints a line for each of them.
 * Settings (key=value): http.port (8080), smtp.port (2525), user and password (Basic credentials
 * that registration must give, none by default), expiration (minutes, 60), default-route (yes),
 * block (location ids to refuse, comma apart), data (file, the built-in gateway-data.xml),
 * mail (folder, gateway-mail).
 */
public class Gateway {
	private final Properties settings;
	private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>(); // location id -> endpoint
	private final Map<String, String> guids = new HashMap<>(); // location id -> GUID
	private HttpServer http;
	private SMTPServer smtp;
	private int messages = 0;
	private volatile String lastRequest = null;

	public Gateway(Properties settings) {
		this.settings = settings;
	}

	private String setting(String key, String def) {
		return settings.getProperty(key, def);
	}

	public void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(setting("http.port", "8080"))), 0);
		http.createContext("/register", this::register);
		http.createContext("/lookup", this::lookup);
		http.start();
		File mail = new File(setting("mail", "gateway-mail"));
		mail.mkdirs();
		smtp = SMTPServer.port(Integer.parseInt(setting("smtp.port", "2525"))).bindAddress(local)
				.messageHandler((context, from, to, data) -> received(mail, from, to, data)).build();
		smtp.start();
		System.out.println("gateway: http 127.0.0.1:" + httpPort() + ", smtp 127.0.0.1:" + smtp.getPortAllocated() + ", mail to " + mail);
	}

	public void stop() {
		http.stop(0);
		smtp.stop();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** @return the body of the last request to /register or /lookup */
	public String lastRequest() {
		return lastRequest;
	}

	private synchronized void received(File mail, String from, String to, byte[] data) {
		File f = new File(mail, String.format("%04d.eml", ++messages));
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int s = text.indexOf("\nSubject: ");
		String subject = s < 0 ? "" : text.substring(s + 10, text.indexOf('\n', s + 1)).trim();
		System.out.println("message from " + from + " to " + to + " subject \"" + subject + "\" (" + data.length + " bytes): " + f);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			ex.getResponseBody().write(b);
		ex.close();
	}

	private static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private String body(HttpExchange ex) throws IOException {
		return lastRequest = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void register(HttpExchange ex) throws IOException {
		Element root;
		try {
			root = parse(new ByteArrayInputStream(body(ex).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			reply(ex, 400, "");
			return;
		}
		String location = text(root, "location-id");
		String user = settings.getProperty("user");
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + setting("password", "")).getBytes(StandardCharsets.UTF_8));
		int code;
		synchronized (this) {
			if (location == null || location.length() == 0 || !Arrays.asList("register", "deregister").contains(root.getTagName()))
				code = 400;
			else if (user != null && !expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
				code = 401;
			else if (Arrays.asList(setting("block", "").split(",")).contains(location))
				code = 403;
			else if (root.getTagName().equals("deregister"))
				code = endpoints.remove(location) == null ? 404 : 200;
			else if (endpoints.containsKey(location) && !endpoints.get(location).get("ip").equals(text(root, "ip")))
				code = 409;
			else {
				Map<String, String> ep = new LinkedHashMap<>();
				for (String tag : new String[] {"ip", "hostname", "prefix", "broadcast-id"})
					ep.put(tag, String.valueOf(text(root, tag)));
				guids.putIfAbsent(location, UUID.randomUUID().toString());
				ep.put("guid", guids.get(location));
				endpoints.put(location, ep);
				code = 200;
			}
		}
		System.out.println(root.getTagName() + " location-id=" + location + " " + (code == 200 && root.getTagName().equals("register")
				? endpoints.get(location) : "") + " -> " + code);
		if (code == 200 && root.getTagName().equals("register"))
			reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><registerReply expiration=\"" + setting("expiration", "60")
					+ "\" guid=\"" + guids.get(location) + "\" default-route=\"" + setting("default-route", "yes") + "\"/>");
		else
			reply(ex, code, "");
	}

	private void lookup(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String p : query == null ? new String[0] : query.split("&"))
			if (p.indexOf('=') > 0)
				q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		List<String> ids = new ArrayList<>();
		if (ex.getRequestMethod().equals("POST")) {
			try {
				NodeList l = parse(new ByteArrayInputStream(body(ex).getBytes(StandardCharsets.UTF_8))).getElementsByTagName("location");
				for (int i = 0; i < l.getLength(); i++)
					ids.add(((Element) l.item(i)).getAttribute("id"));
			} catch (Exception e) {
				reply(ex, 400, "");
				return;
			}
		} else if (q.containsKey("location")) {
			ids.add(q.get("location"));
		}
		Document data;
		try (InputStream in = settings.containsKey("data") ? new FileInputStream(setting("data", ""))
				: Gateway.class.getResourceAsStream("/gateway-data.xml")) {
			data = parse(in);
		} catch (Exception e) {
			throw new IOException(e);
		}
		List<String> locations = new ArrayList<>();
		List<String> users = new ArrayList<>();
		NodeList l = data.getElementsByTagName("location");
		for (int i = 0; i < l.getLength(); i++)
			if (ids.contains(((Element) l.item(i)).getAttribute("id")))
				locations.add(xml((Element) l.item(i)));
		synchronized (this) {
			for (Map.Entry<String, Map<String, String>> ep : endpoints.entrySet())
				if (ids.contains(ep.getKey()))
					locations.add("<location id=\"" + ep.getKey() + "\" domain=\"" + ep.getValue().get("hostname") + "\" prefix=\""
							+ ep.getValue().get("prefix") + "\" broadcast-id=\"" + ep.getValue().get("broadcast-id") + "\" hostname=\""
							+ ep.getValue().get("ip") + "\"/>");
		}
		l = data.getElementsByTagName("user");
		for (int i = 0; i < l.getLength(); i++)
			if (matches((Element) l.item(i), q))
				users.add(xml((Element) l.item(i)));
		int max = q.containsKey("maxcount") ? Integer.parseInt(q.get("maxcount")) : Integer.MAX_VALUE;
		boolean more = locations.size() > max || users.size() > max;
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><lookup><locations>");
		locations.stream().limit(max).forEach(reply::append);
		reply.append("</locations><users>");
		users.stream().limit(max).forEach(reply::append);
		reply.append("</users>").append(more ? "<directory more=\"true\"/>" : "").append("</lookup>");
		System.out.println("lookup " + (query == null ? ids : query) + " -> " + locations.size() + " location(s), " + users.size() + " user(s)");
		reply(ex, 200, reply.toString());
	}

	/** number: the extension; name: first or last name begins so; name_dp: the keypad digits of the last name begin so */
	private static boolean matches(Element user, Map<String, String> q) {
		if (q.containsKey("number"))
			return user.getAttribute("extension").equals(q.get("number"));
		if (q.containsKey("name")) {
			String n = q.get("name").toLowerCase();
			return user.getAttribute("firstname").toLowerCase().startsWith(n) || user.getAttribute("lastname").toLowerCase().startsWith(n);
		}
		if (q.containsKey("name_dp")) {
			StringBuilder digits = new StringBuilder();
			for (char c : user.getAttribute("lastname").toLowerCase().toCharArray())
				if (c >= 'a' && c <= 'z')
					digits.append("22233344455566677778889999".charAt(c - 'a'));
			return digits.toString().startsWith(q.get("name_dp"));
		}
		return false;
	}

	private static String xml(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String a : args)
			settings.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		new Gateway(settings).start();
		Thread.currentThread().join();
	}
}
