/*
 * Stand-in for the map service at mapservice.example, which can't be had here. A small HTTP server
 * on a loopback port that computes its answers from the request and the data in city.txt: the
 * address search (SOAPAction getAddress), the map with its places (getMapPoiMidp20) and the map
 * bundle (GET .../maps/<nome>). main starts it, points this JVM's http proxy at it, so that the
 * MIDlet's own URLs reach it, and hands its arguments to MicroEmulator's Main (the window).
 */
package mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MapService {

	/** Map units (1/100000 of a degree) per pixel of the full-size map. */
	static final int UNITS_PER_PIXEL = 8;

	static class Street {
		String name, city, cap, province, region;
		List<int[][]> parts = new ArrayList<>();
	}

	static class Place {
		int category, lon, lat;
		String name, address, phone, description;
	}

	final List<Street> streets = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	HttpServer server;

	/** Starts the stand-in on a free loopback port. */
	public static MapService start() throws IOException {
		MapService service = new MapService();
		service.load();
		service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.server.createContext("/tuttocitta/LocationServiceWs/LocationService", service::soap);
		service.server.createContext("/tutcittamap/tuttocitta/maps/", service::bundle);
		service.server.start();
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		MapService service = start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		org.microemu.app.Main.main(args);
		handReleasesToTheirCanvas();
	}

	/**
	 * MicroEmulator 2.0.4 hands a key's release to the screen that is current by then. When a
	 * GameCanvas opens another screen on a key press, the release goes there and the canvas keeps
	 * the key down when it is shown again, where MIDP 2.0 has it report every key up. So the window
	 * also hands each release to the game canvas that had the last press.
	 */
	static void handReleasesToTheirCanvas() throws InterruptedException {
		MIDletAccess midlet;
		while ((midlet = MIDletBridge.getMIDletAccess()) == null || midlet.getDisplayAccess() == null)
			Thread.sleep(100);
		DisplayAccess display = midlet.getDisplayAccess();
		GameCanvas[] pressed = new GameCanvas[1];
		midlet.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
				new Class<?>[] {DisplayAccess.class}, (proxy, method, args) -> {
					Displayable current = display.getCurrent();
					if (method.getName().equals("keyPressed") && current instanceof GameCanvas)
						pressed[0] = (GameCanvas) current;
					if (method.getName().equals("keyReleased") && pressed[0] != null && pressed[0] != current) {
						int action = pressed[0].getGameAction((Integer) args[0]);
						if (action != 0) {
							MIDletBridge.getGameCanvasKeyAccess(pressed[0]).recordKeyReleased(pressed[0], action);
							pressed[0].getKeyStates(); // drops the press it still holds latched
						}
					}
					try {
						return method.invoke(display, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				MapService.class.getResourceAsStream("city.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\\|");
			if (f[0].equals("street")) {
				Street s = new Street();
				s.name = f[1]; s.city = f[2]; s.cap = f[3]; s.province = f[4]; s.region = f[5];
				for (String part : f[6].split(";"))
					s.parts.add(points(part));
				streets.add(s);
			} else if (f[0].equals("place")) {
				Place p = new Place();
				p.category = Integer.parseInt(f[1]);
				p.name = f[2]; p.address = f[3]; p.phone = f[4]; p.description = f[5];
				int[] point = points(f[6])[0];
				p.lon = point[0]; p.lat = point[1];
				places.add(p);
			}
		}
		in.close();
	}

	static int[][] points(String text) {
		String[] pairs = text.trim().split(" ");
		int[][] points = new int[pairs.length][];
		for (int i = 0; i < pairs.length; i++) {
			String[] xy = pairs[i].split(",");
			points[i] = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
		}
		return points;
	}

	// ---------------------------------------------------------------- SOAP requests

	void soap(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange), StandardCharsets.UTF_8);
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		if ("getAddress".equals(action))
			reply(exchange, 200, envelope(addresses(body)).getBytes(StandardCharsets.UTF_8));
		else if ("getMapPoiMidp20".equals(action))
			reply(exchange, 200, envelope(map(body)).getBytes(StandardCharsets.UTF_8));
		else
			reply(exchange, 500, "unknown SOAPAction".getBytes(StandardCharsets.UTF_8));
	}

	String addresses(String request) {
		String street = value(request, "street").toLowerCase(Locale.ROOT);
		String city = value(request, "city");
		int max = Integer.parseInt(value(request, "numMax"));
		StringBuilder records = new StringBuilder();
		int count = 0;
		for (Street s : streets) {
			if (count == max || !s.city.equalsIgnoreCase(city) || !s.name.toLowerCase(Locale.ROOT).contains(street))
				continue;
			int[][] first = s.parts.get(0);
			int[] middle = first[first.length / 2];
			records.append("<ns101:A_info>").append(tag("address", s.name)).append(tag("lat", middle[1]))
					.append(tag("lon", middle[0])).append(tag("num", "")).append(tag("cap", s.cap))
					.append(tag("reg", s.region)).append(tag("prov", s.province)).append(tag("city", s.city))
					.append("</ns101:A_info>");
			count++;
		}
		return "<m:getAddressResponse><result soapenc:arrayType='ns101:A_info[" + count + "]'>" + records
				+ "</result></m:getAddressResponse>";
	}

	String map(String request) throws IOException {
		int lat = Integer.parseInt(value(request, "lat"));
		int lon = Integer.parseInt(value(request, "lon"));
		String name = lat + "_" + lon + "_" + value(request, "width") + "x" + value(request, "height") + "_"
				+ value(request, "sWidth") + "x" + value(request, "sHeight") + ".bin";
		Bundle b = new Bundle(name);
		StringBuilder xml = new StringBuilder("<m:getMapPoiShape20Response><map>");
		xml.append(tag("nome", name)).append(tag("tl_lat_b", b.tlLat)).append(tag("tl_lon_b", b.tlLon))
				.append(tag("br_lat_b", b.brLat)).append(tag("br_lon_b", b.brLon))
				.append(tag("offset", b.overview.length)).append(tag("offsetShape", b.overview.length + b.map.length))
				.append("</map>");
		Matcher ids = Pattern.compile("<xsd:int[^>]*>(\\d+)</xsd:int>").matcher(request);
		List<String> groups = new ArrayList<>();
		while (ids.find()) {
			int category = Integer.parseInt(ids.group(1));
			StringBuilder pois = new StringBuilder();
			int count = 0;
			for (Place p : places) {
				if (p.category != category || !b.contains(p.lon, p.lat))
					continue;
				pois.append("<ns101:P_info>").append(tag("nome", p.name)).append(tag("address", p.address))
						.append(tag("tel", p.phone)).append(tag("desc", p.description)).append(tag("lat", p.lat))
						.append(tag("lon", p.lon)).append("</ns101:P_info>");
				count++;
			}
			groups.add("<ns101:Layer_poiType>" + tag("cat", category) + "<pois soapenc:arrayType='ns101:P_info["
					+ count + "]'>" + pois + "</pois></ns101:Layer_poiType>");
		}
		xml.append("<layer_poi soapenc:arrayType='ns101:Layer_poiType[").append(groups.size()).append("]'>");
		for (String group : groups)
			xml.append(group);
		return xml.append("</layer_poi></m:getMapPoiShape20Response>").toString();
	}

	// ---------------------------------------------------------------- the map bundle

	void bundle(HttpExchange exchange) throws IOException {
		readAll(exchange);
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Bundle b;
		try {
			b = new Bundle(name);
		} catch (RuntimeException e) {
			reply(exchange, 404, "no such map".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b.overview);
		out.write(b.map);
		out.write(b.shapes);
		reply(exchange, 200, out.toByteArray());
	}

	/**
	 * The map named lat_lon_WxH_SWxSH.bin: a box of W x H pixels centred on the point, the overview
	 * image (SW x SH), the map image (W x H) and the shape data of the streets in the box, in the
	 * format that the MIDlet's PlaceLookup reads.
	 */
	class Bundle {
		final int tlLat, tlLon, brLat, brLon;
		final byte[] overview, map, shapes;

		Bundle(String name) throws IOException {
			String[] f = name.substring(0, name.length() - ".bin".length()).split("[_x]");
			int lat = Integer.parseInt(f[0]), lon = Integer.parseInt(f[1]);
			int width = Integer.parseInt(f[2]), height = Integer.parseInt(f[3]);
			tlLat = lat + height * UNITS_PER_PIXEL / 2;
			brLat = lat - height * UNITS_PER_PIXEL / 2;
			tlLon = lon - width * UNITS_PER_PIXEL / 2;
			brLon = lon + width * UNITS_PER_PIXEL / 2;
			List<Street> inside = new ArrayList<>();
			for (Street s : streets)
				if (crosses(s))
					inside.add(s);
			overview = image(inside, Integer.parseInt(f[4]), Integer.parseInt(f[5]));
			map = image(inside, width, height);
			shapes = shapes(inside);
		}

		boolean contains(int lon, int lat) {
			return lon >= tlLon && lon <= brLon && lat >= brLat && lat <= tlLat;
		}

		/** True when a segment of the street overlaps the box, by the segment's bounding box. */
		boolean crosses(Street s) {
			for (int[][] part : s.parts)
				for (int i = 0; i < part.length; i++) {
					int[] a = part[Math.max(i - 1, 0)], b = part[i];
					if (Math.max(a[0], b[0]) >= tlLon && Math.min(a[0], b[0]) <= brLon
							&& Math.max(a[1], b[1]) >= brLat && Math.min(a[1], b[1]) <= tlLat)
						return true;
				}
			return false;
		}

		byte[] image(List<Street> inside, int width, int height) throws IOException {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xEEE8D5));
			g.fillRect(0, 0, width, height);
			g.setColor(new Color(0x8C8C8C));
			g.setStroke(new BasicStroke(Math.max(1, width / 64)));
			for (Street s : inside)
				for (int[][] part : s.parts)
					for (int i = 1; i < part.length; i++)
						g.drawLine(x(part[i - 1][0], width), y(part[i - 1][1], height), x(part[i][0], width),
								y(part[i][1], height));
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}

		int x(int lon, int width) {
			return (int) ((long) (lon - tlLon) * width / (brLon - tlLon));
		}

		int y(int lat, int height) {
			return (int) ((long) (tlLat - lat) * height / (tlLat - brLat));
		}

		byte[] shapes(List<Street> inside) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeInt(out, inside.size());
			for (Street s : inside) {
				out.writeUTF(s.name);
				writeInt(out, s.parts.size());
				int total = 0;
				for (int[][] part : s.parts)
					total += part.length;
				writeInt(out, total);
				int start = 0;
				for (int[][] part : s.parts) {
					writeInt(out, start);
					start += part.length;
				}
				for (int[][] part : s.parts)
					for (int[] point : part) {
						writeInt(out, point[0]);
						writeInt(out, point[1]);
					}
			}
			return bytes.toByteArray();
		}
	}

	static void writeInt(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	// ---------------------------------------------------------------- XML and HTTP

	static String value(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>([^<]*)</" + tag + ">").matcher(xml);
		if (!m.find())
			throw new IllegalArgumentException("no <" + tag + "> in the request");
		return m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}

	/** Each element carries a type, as the client looks some of them up by "<name ". */
	static String tag(String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
		return "<" + name + " xsi:type='xsd:" + (value instanceof Integer ? "int" : "string") + "'>" + text + "</" + name + ">";
	}

	static String envelope(String body) {
		return "<?xml version='1.0' encoding='UTF-8'?><env:Envelope xmlns:env='http://schemas.xmlsoap.org/soap/envelope/'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/'"
				+ " xmlns:m='http://ns.mapservice.example' xmlns:ns101='http://ns.mapservice.example/types'>"
				+ "<env:Body>" + body + "</env:Body></env:Envelope>";
	}

	static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
