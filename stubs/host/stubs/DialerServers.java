/*
 * Stand-in for the dialer's servers, which can't be had: the opcode server (SIP MESSAGE "OPCODE"),
 * the registrar/proxy (REGISTER with digest, MESSAGE "BALANCE", INVITE/CANCEL/BYE/INFO), the media
 * relays (echo over UDP, UDP-SP and TLS) and the HTTP opcode lookup. Everything binds 127.0.0.1 only;
 * ports, accounts and opcodes come from servers.properties beside this file, the TLS key from
 * media-tls.p12 (both read from the class path, else from stubs/host/stubs/ under the working
 * directory). SIP is RFC 3261 text over UDP with MD5 digest, every reply going to the packet's
 * source address. The servers never retransmit on their
 * own (a response goes out again only when its request does) and send their BYE once. Each SIP
 * request and response is logged as one line on standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DialerServers {

	/**
	 * Set while the servers run. A system property and an interned literal as the lock, so that every
	 * class loader's copy of this class (Robolectric loads test classes once per sandbox) agrees.
	 */
	static final String RUNNING = "stubs.DialerServers.running";
	static final String REALM = "zeo";
	static final char[] KEY_PASSWORD = "zeostub".toCharArray();
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final byte[] NOT_STUN = new byte[0];
	static final String[][] REFUSALS = {{"486", "Busy Here"}, {"520", "Contact Admin"}, {"521", "Reset"},
			{"522", "Limit Exceed"}, {"524", "Update Dialer"}};

	static Properties data;
	static List<Object> open;
	static ScheduledExecutorService timer;
	static final Random random = new Random();
	/** Last response sent per transaction (Via branch, Call-ID, CSeq method); null while none. */
	static final Map<String, String> transactions = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > 5000;
		}
	});
	static final Map<String, Call> calls = new ConcurrentHashMap<>();

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in dialer servers running on 127.0.0.1");
		Thread.currentThread().join();
	}

	/** Starts every server on daemon threads; does nothing when they already run in this JVM. */
	public static void start() {
		synchronized (RUNNING) {
			if (System.getProperty(RUNNING) != null) return;
			open = new ArrayList<>();
			try {
				data = new Properties();
				try (InputStream in = resource("servers.properties")) {
					data.load(in);
				}
				timer = Executors.newSingleThreadScheduledExecutor(r -> daemon("stub-timer", r));
				open.add(timer);
				udp(ports("port.opcode")[0], (s, p) -> sip(s, p, true));
				udp(ports("port.registrar")[0], (s, p) -> sip(s, p, false));
				udp(ports("port.media")[0], (s, p) -> {
					byte[] in = Arrays.copyOfRange(p.getData(), 0, p.getLength()), media = stunMedia(in);
					byte[] out = media == NOT_STUN ? in : media;
					if (out != null) s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				});
				int[] sp = ports("port.sp");
				for (int i = 0; i < 2; i++) {
					int other = sp[1 - i];
					udp(sp[i], (s, p) -> {
						byte[] out = Arrays.copyOf(p.getData(), p.getLength() + 2);
						out[p.getLength()] = (byte) (other >> 8);
						out[p.getLength() + 1] = (byte) other;
						s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					});
				}
				tls();
				http();
			} catch (Throwable e) {
				close();
				throw new IllegalStateException("stand-in servers did not start", e);
			}
			System.setProperty(RUNNING, "127.0.0.1");
		}
	}

	/** Stops the servers this copy of the class started. */
	public static void stop() {
		synchronized (RUNNING) {
			if (open == null) return;
			close();
			System.clearProperty(RUNNING);
		}
	}

	static void close() {
		for (Object o : open) {
			try {
				if (o instanceof HttpServer) ((HttpServer) o).stop(0);
				else if (o instanceof ScheduledExecutorService) ((ScheduledExecutorService) o).shutdownNow();
				else ((Closeable) o).close();
			} catch (IOException e) {
			}
		}
		open = null;
		transactions.clear();
		calls.clear();
	}

	static InputStream resource(String name) throws IOException {
		InputStream in = DialerServers.class.getResourceAsStream(name);
		return in != null ? in : new FileInputStream(new File("stubs/host/stubs", name));
	}

	/** "4002,4003" or "4443-4452" or "5060". */
	static int[] ports(String key) {
		String[] v = data.getProperty(key).trim().split("\\s*[,-]\\s*");
		if (!data.getProperty(key).contains("-")) return Arrays.stream(v).mapToInt(Integer::parseInt).toArray();
		int first = Integer.parseInt(v[0]);
		int[] all = new int[Integer.parseInt(v[1]) - first + 1];
		for (int i = 0; i < all.length; i++) all[i] = first + i;
		return all;
	}

	/** The comma-separated fields of a data entry, or null when there is none. */
	static String[] fields(String key) {
		String v = data.getProperty(key);
		return v == null ? null : v.trim().split("\\s*,\\s*");
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	interface PacketHandler {
		void handle(DatagramSocket socket, DatagramPacket packet) throws Exception;
	}

	static void udp(int port, PacketHandler handler) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
		open.add(socket);
		daemon("stub-udp-" + port, () -> {
			byte[] buffer = new byte[65535];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
					handler.handle(socket, packet);
				} catch (Exception e) {
					if (!socket.isClosed()) e.printStackTrace();
				}
			}
		}).start();
	}

	// ---- media

	static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
	}

	/** The value of attribute 10 of a STUN message, null for one without it, NOT_STUN for other data. */
	static byte[] stunMedia(byte[] b) {
		int n = b.length;
		if (n < 20 || (b[0] & 0xc0) != 0 || u16(b, 2) != n - 20) return NOT_STUN;
		byte[] media = null;
		for (int i = 20; i < n; i += 4 + (u16(b, i + 2) + 3) / 4 * 4) {
			if (i + 4 > n || i + 4 + u16(b, i + 2) > n) return NOT_STUN;
			if (u16(b, i) == 10) media = Arrays.copyOfRange(b, i + 4, i + 4 + u16(b, i + 2));
		}
		return media;
	}

	static void tls() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = resource("media-tls.p12")) {
			keys.load(in, KEY_PASSWORD);
		}
		// the JDK's own TLS, whatever provider a test sandbox puts first
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		for (int port : ports("port.tls")) {
			ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50, LOOPBACK);
			open.add(server);
			daemon("stub-tls-" + port, () -> {
				while (!server.isClosed()) {
					try {
						Socket connection = server.accept();
						daemon("stub-tls-" + port + "-connection", () -> echoFrames(connection)).start();
					} catch (IOException e) {
						if (!server.isClosed()) e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/** Echoes each frame (2-byte big-endian length, then the bytes) until the peer closes. */
	static void echoFrames(Socket connection) {
		try (Socket socket = connection) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int length = in.readUnsignedShort();
				byte[] frame = new byte[length + 2];
				frame[0] = (byte) (length >> 8);
				frame[1] = (byte) length;
				in.readFully(frame, 2, length);
				out.write(frame);
				out.flush();
			}
		} catch (IOException closed) {
		}
	}

	// ---- HTTP opcode lookup

	static void http() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, ports("port.http")[0]), 0);
		open.add(server);
		server.createContext("/opcode", x -> {
			String code = query(x, "o");
			String[] how = fields("opcode." + code);
			String mode = how == null ? "unknown" : how[1];
			if (mode.equals("down")) {
				answer(x, 503, "");
			} else if (!mode.equals("ok")) {
				answer(x, 200, "{\"code\":\"500\"}");
			} else {
				String[] out = reply("out").split(":"), si = reply("si").split(":");
				answer(x, 200, "{\"code\":\"200\",\"data\":{\"f\":" + json(reply("ft")) + ",\"ouI\":" + json(out[0])
						+ ",\"b\":" + json(reply("bal")) + ",\"p\":" + json(si[1]) + ",\"ouP\":" + json(out[1])
						+ ",\"h\":" + json(reply("hd")) + ",\"i\":" + json(si[0])
						+ ",\"ptimeString\":" + json(data.getProperty("ptime." + code))
						+ ",\"outreg\":" + json(reply("outreg")) + ",\"bal\":" + json(reply("btype")) + "}}");
			}
		});
		server.createContext("/balance", x -> {
			String[] account = fields("account." + query(x, "u"));
			answer(x, account == null ? 404 : 200, account == null ? "" : account[3]);
		});
		// started from a daemon thread, so the server's dispatcher thread is a daemon too
		Thread starter = daemon("stub-http", server::start);
		starter.start();
		starter.join();
	}

	static String reply(String name) {
		return data.getProperty("reply." + name);
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String query(HttpExchange x, String name) {
		String query = x.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	static void answer(HttpExchange x, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- SIP

	/** A SIP message as received, with the socket and address its answers go to. */
	static class Msg {
		String first, body;
		List<String[]> headers = new ArrayList<>();
		DatagramSocket socket;
		SocketAddress source;
		String key;

		Msg(String text) {
			int end = text.indexOf("\r\n\r\n");
			body = end < 0 ? "" : text.substring(end + 4);
			String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
			first = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) headers.add(new String[]{lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
			}
			String length = get("Content-Length");
			if (length != null && Integer.parseInt(length) < body.length()) body = body.substring(0, Integer.parseInt(length));
		}

		String get(String name) {
			for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
			return null;
		}

		String uri() {
			return first.split(" ")[1];
		}
	}

	static void sip(DatagramSocket socket, DatagramPacket packet, boolean opcodeServer) throws Exception {
		Msg m = new Msg(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
		System.out.println("stub " + socket.getLocalPort() + " <- " + m.first);
		String method = m.first.split(" ")[0];
		// responses (to the server's BYE) and ACKs need no answer
		if (method.equals("SIP/2.0") || method.equals("ACK")) return;
		Matcher branch = Pattern.compile("branch=([^;,\\s]+)").matcher(String.valueOf(m.get("Via")));
		String cseq = String.valueOf(m.get("CSeq"));
		m.key = (branch.find() ? branch.group(1) : "") + " " + m.get("Call-ID") + " " + cseq.substring(cseq.indexOf(' ') + 1).trim();
		m.socket = socket;
		m.source = packet.getSocketAddress();
		synchronized (transactions) {
			if (transactions.containsKey(m.key)) {
				String last = transactions.get(m.key);
				if (last != null) send(socket, last, m.source);
				return;
			}
			transactions.put(m.key, null);
		}
		String subject = String.valueOf(m.get("Subject"));
		if (opcodeServer) {
			if (method.equals("MESSAGE") && subject.equalsIgnoreCase("OPCODE")) opcode(m);
			else respond(m, 405, "Method Not Allowed", null, "", "");
		} else if (method.equals("REGISTER")) {
			register(m);
		} else if (method.equals("MESSAGE")) {
			if (subject.equalsIgnoreCase("BALANCE")) balance(m);
			else respond(m, 400, "Bad Request", null, "", "");
		} else if (method.equals("INVITE")) {
			invite(m);
		} else if (method.equals("CANCEL") || method.equals("BYE") || method.equals("INFO")) {
			respond(m, 200, "OK", null, "", "");
			Call call = calls.get(String.valueOf(m.get("Call-ID")));
			if (call != null && method.equals("CANCEL")) call.respond(487, "Request Terminated", "");
			if (call != null && method.equals("BYE")) call.end();
		} else {
			respond(m, 501, "Not Implemented", null, "", "");
		}
	}

	static void send(DatagramSocket socket, String text, SocketAddress to) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		socket.send(new DatagramPacket(bytes, bytes.length, to));
		System.out.println("stub " + socket.getLocalPort() + " -> " + text.substring(0, text.indexOf('\r')));
	}

	/** Answers req (copying Via, From, To with tag when given, Call-ID, CSeq) and remembers the answer. */
	static void respond(Msg req, int code, String reason, String tag, String headers, String sdp) throws IOException {
		StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String[] h : req.headers) if (h[0].equalsIgnoreCase("Via")) b.append("Via: ").append(h[1]).append("\r\n");
		String to = req.get("To");
		if (tag != null && !to.contains(";tag=")) to += ";tag=" + tag;
		b.append("From: ").append(req.get("From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(req.get("Call-ID"))
				.append("\r\nCSeq: ").append(req.get("CSeq")).append("\r\n").append(headers);
		if (!sdp.isEmpty()) b.append("Content-Type: application/sdp\r\n");
		String text = b.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp).toString();
		transactions.put(req.key, text);
		send(req.socket, text, req.source);
	}

	static String hex() {
		return Long.toHexString(random.nextLong() | Long.MIN_VALUE);
	}

	static String challenge() {
		return "Digest realm=\"" + REALM + "\", nonce=\"" + hex() + "\", algorithm=MD5";
	}

	static String param(String auth, String name) {
		Matcher m = Pattern.compile("(?:^|[\\s,])" + name + "\\s*=\\s*\"?([^\",]*)").matcher(auth);
		return m.find() ? m.group(1).trim() : "";
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) b.append(String.format("%02x", x));
		return b.toString();
	}

	static boolean digestOk(String auth, String method, String password) throws Exception {
		String ha1 = md5(param(auth, "username") + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + param(auth, "uri"));
		return md5(ha1 + ":" + param(auth, "nonce") + ":" + ha2).equals(param(auth, "response"));
	}

	/** The user part of "sip:user@host", also inside a name-address; "" when there is none. */
	static String user(String uri) {
		String rest = uri.substring(uri.indexOf("sip:") + 4);
		return rest.contains("@") ? rest.substring(0, rest.indexOf('@')) : "";
	}

	static void opcode(Msg m) throws IOException {
		String code = user(m.uri());
		String[] how = fields("opcode." + code);
		String mode = how == null ? "unknown" : how[0];
		if (mode.equals("silent")) return;
		if (!mode.equals("ok")) {
			respond(m, 404, "Not Found", null, "", "");
			return;
		}
		StringBuilder headers = new StringBuilder();
		for (String name : new String[]{"out", "bal", "si", "hd", "ft", "dp", "ptime", "outreg", "btype"}) {
			String value = name.equals("ptime") ? data.getProperty("ptime." + code) : reply(name);
			if (value != null) headers.append(name).append(": ").append(value).append("\r\n");
		}
		respond(m, 200, "OK", null, headers.toString(), "");
	}

	static void register(Msg m) throws Exception {
		String expires = m.get("Expires"), contact = m.get("Contact"), auth = m.get("Authorization");
		String[] account = auth == null ? null : fields("account." + param(auth, "username"));
		if ("0".equals(expires) || contact != null && contact.contains("expires=0")) {
			respond(m, 200, "OK", hex(), "Expires: 0\r\n", "");
		} else if (auth == null) {
			respond(m, 401, "Unauthorized", hex(), "WWW-Authenticate: " + challenge() + "\r\n", "");
		} else if (account == null) {
			respond(m, 404, "Not Found", hex(), "", "");
		} else if (!digestOk(auth, "REGISTER", account[0])) {
			respond(m, 403, "Forbidden", hex(), "", "");
		} else if (account[1].equals("expired")) {
			respond(m, 520, "Expired", hex(), "", "");
		} else if (account[1].equals("limit")) {
			respond(m, 522, "Limit Exceed", hex(), "", "");
		} else if (account[1].equals("error")) {
			respond(m, 500, "Server Error", hex(), "", "");
		} else if (!account[1].equals("silent")) {
			String headers = (contact == null ? "" : "Contact: " + contact + "\r\n") + "Expires: " + (expires == null ? "3600" : expires) + "\r\n";
			respond(m, 200, "OK", hex(), headers + (account[2].equals("-") ? "" : "Balance: USD " + account[2] + "\r\n"), "");
		}
	}

	static void balance(Msg m) throws IOException {
		Matcher u = Pattern.compile("[?&]u=([^&]*)").matcher(String.valueOf(m.get("burl")));
		String[] account = u.find() ? fields("account." + u.group(1)) : null;
		if (account == null) respond(m, 404, "Not Found", null, "", "");
		else respond(m, 200, "OK", null, "balance: " + account[3] + "\r\n", "");
	}

	static void invite(Msg m) throws Exception {
		String auth = m.get("Proxy-Authorization");
		if (auth == null) {
			respond(m, 407, "Proxy Authentication Required", hex(), "Proxy-Authenticate: " + challenge() + "\r\n", "");
			return;
		}
		String[] account = fields("account." + param(auth, "username"));
		if (account == null || !digestOk(auth, "INVITE", account[0])) {
			respond(m, 403, "Forbidden", hex(), "", "");
			return;
		}
		String number = user(m.uri());
		Call call = new Call(m, hex(), number);
		calls.put(String.valueOf(m.get("Call-ID")), call);
		respond(m, 100, "Trying", null, "", "");
		for (String[] refusal : REFUSALS) {
			if (number.startsWith(refusal[0])) {
				call.respond(Integer.parseInt(refusal[0]), refusal[1], "");
				return;
			}
		}
		call.respond(180, "Ringing", "");
		String sdp = answer(m);
		later(200, () -> call.respond(183, "Session Progress", sdp));
		if (number.startsWith("8")) return;
		later(1200, () -> {
			if (call.respond(200, "OK", sdp) && number.startsWith("0")) later(2000, call::bye);
		});
	}

	static void later(long millis, Task task) {
		timer.schedule(() -> {
			try {
				task.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	interface Task {
		void run() throws Exception;
	}

	/** The SDP answer: media port by the INVITE's mparam, the offer's first format that is 0 or 8. */
	static String answer(Msg invite) {
		String mparam = String.valueOf(invite.get("mparam"));
		int port = mparam.contains("+tr") ? ports("port.tls")[0] : mparam.contains("+sp") ? ports("port.sp")[0] : ports("port.media")[0];
		String pt = "0";
		for (String line : invite.body.split("\r?\n")) {
			if (line.startsWith("m=audio")) {
				String[] f = line.trim().split(" +");
				for (int i = f.length - 1; i >= 3; i--) if (f[i].equals("0") || f[i].equals("8")) pt = f[i];
				break;
			}
		}
		return "v=0\r\no=stub 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port + " RTP/AVP " + pt
				+ " 101\r\na=rtpmap:" + pt + (pt.equals("8") ? " PCMA/8000" : " PCMU/8000") + "\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	/** Per-call state, keyed by Call-ID in calls. */
	static class Call {
		final Msg invite;
		final String tag, number;
		boolean finalSent, ended;

		Call(Msg invite, String tag, String number) {
			this.invite = invite;
			this.tag = tag;
			this.number = number;
		}

		/** Sends a response to the INVITE unless a final one went out or the call ended; false then. */
		synchronized boolean respond(int code, String reason, String sdp) throws IOException {
			if (finalSent || ended) return false;
			finalSent = code >= 200;
			DialerServers.respond(invite, code, reason, tag, "Contact: <sip:" + number + "@127.0.0.1:" + ports("port.registrar")[0] + ">\r\n", sdp);
			return true;
		}

		synchronized void end() {
			ended = true;
		}

		/** The server's BYE, to the INVITE's Contact URI, sent to the INVITE's source address. */
		synchronized void bye() throws IOException {
			if (ended) return;
			ended = true;
			String contact = invite.get("Contact");
			String target = contact.contains("<") ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>')) : contact.split(";")[0];
			int port = ports("port.registrar")[0];
			send(invite.socket, "BYE " + target + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + hex()
					+ "\r\nMax-Forwards: 70\r\nFrom: " + invite.get("To") + ";tag=" + tag + "\r\nTo: " + invite.get("From")
					+ "\r\nCall-ID: " + invite.get("Call-ID") + "\r\nCSeq: 1 BYE\r\nContact: <sip:127.0.0.1:" + port
					+ ">\r\nContent-Length: 0\r\n\r\n", invite.source);
		}
	}
}
