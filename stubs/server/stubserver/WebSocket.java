/*
 * Replaces the WebSocket side of the chat server (SignalR hub) and the maps server: a minimal HTTP/1.1
 * server on a plain ServerSocket that hands ordinary requests to an Http.Router and upgrades
 * "Upgrade: websocket" requests (RFC 6455: Sec-WebSocket-Accept handshake, text frames, client masking,
 * fragments, ping/pong, close). One WebSocket object is one upgraded connection.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WebSocket {
	/** Receives a connection's text messages and its end; runs on the connection's own thread. */
	public interface Listener {
		void onText(WebSocket ws, String text);

		void onClose(WebSocket ws);
	}

	/** Decides on an upgrade request: a listener takes the connection, null answers 404. */
	public interface Upgrader {
		Listener accept(WebSocket ws);
	}

	public final String path;
	public final Map<String, List<String>> query = new LinkedHashMap<>();
	public final Map<String, List<String>> headers;
	/** State the owner keeps with the connection. */
	public volatile Object attachment;
	private final Socket socket;
	private final OutputStream out;
	private volatile boolean closed;

	private WebSocket(Socket socket, String path, String rawQuery, Map<String, List<String>> headers) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
		this.path = path;
		this.headers = headers;
		Http.parseForm(rawQuery, query);
	}

	public String q(String name) {
		List<String> v = query.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	public String header(String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet())
			if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
		return null;
	}

	/** Sends one text frame; false when the connection is gone. */
	public boolean send(String text) {
		return frame(1, text.getBytes(StandardCharsets.UTF_8));
	}

	public void close() {
		// The socket is closed right after the close frame goes out, without waiting for the
		// peer's close frame as RFC 6455 has an endpoint do before it drops the connection.
		frame(8, new byte[]{3, (byte) 0xe8});
		closed = true;
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}

	public boolean isOpen() {
		return !closed;
	}

	private synchronized boolean frame(int opcode, byte[] data) {
		if (closed) return false;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream(data.length + 10);
			b.write(0x80 | opcode);
			if (data.length < 126) b.write(data.length);
			else if (data.length < 65536) {
				b.write(126);
				b.write(data.length >> 8);
				b.write(data.length);
			} else {
				b.write(127);
				for (int i = 7; i >= 0; i--) b.write(i > 3 ? 0 : data.length >>> (8 * i));
			}
			b.write(data);
			out.write(b.toByteArray());
			out.flush();
			return true;
		} catch (IOException e) {
			closed = true;
			return false;
		}
	}

	/** Reads frames until the peer closes; text messages go to the listener. */
	private void run(DataInputStream in, Listener l) {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		try {
			while (!closed) {
				int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
				int op = b0 & 0x0f;
				long len = b1 & 0x7f;
				if (len == 126) len = in.readUnsignedShort();
				else if (len == 127) len = in.readLong();
				byte[] mask = new byte[4];
				// A client frame without the mask bit is accepted and read here, while an RFC 6455
				// server closes the connection when a client sends an unmasked frame.
				if ((b1 & 0x80) != 0) in.readFully(mask);
				byte[] data = new byte[(int) len];
				in.readFully(data);
				for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
				if (op == 8) {
					frame(8, data.length >= 2 ? new byte[]{data[0], data[1]} : new byte[0]);
					break;
				} else if (op == 9) frame(10, data);
				else if (op == 0 || op == 1 || op == 2) {
					// Binary frames (opcode 2) are gathered with text ones, decoded as UTF-8 and
					// handed to onText, while RFC 6455 keeps binary messages apart from text
					// messages.
					msg.write(data);
					if ((b0 & 0x80) != 0) {
						String text = new String(msg.toByteArray(), StandardCharsets.UTF_8);
						msg.reset();
						l.onText(this, text);
					}
				}
			}
		} catch (IOException ignore) {
			// the peer went away
		} finally {
			closed = true;
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			l.onClose(this);
		}
	}

	/**
	 * Serves router and upgrades on 127.0.0.1:port (0 = a free port) until Servers.stopAll();
	 * returns the base URL "http://127.0.0.1:<port>/".
	 */
	public static String serve(Http.Router router, int port, Upgrader upgrader) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Set<Socket> open = ConcurrentHashMap.newKeySet();
		Servers.addStopper(() -> {
			try {
				ss.close();
				for (Socket s : open) s.close();
			} catch (IOException ignore) {
			}
		});
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					open.add(s);
					daemon(() -> {
						connection(s, router, upgrader);
						open.remove(s);
					});
				} catch (IOException ignore) {
					// closed by stopAll
				}
			}
		});
		return "http://127.0.0.1:" + ss.getLocalPort() + "/";
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stubserver-ws");
		t.setDaemon(true);
		t.start();
	}

	/** Answers the requests of one keep-alive connection, or upgrades it. */
	private static void connection(Socket s, Http.Router router, Upgrader upgrader) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				String line = line(in);
				if (line == null) break;
				if (line.isEmpty()) continue;
				String[] rl = line.split(" ");
				Map<String, List<String>> headers = new LinkedHashMap<>();
				for (String h; !(h = line(in)).isEmpty(); ) {
					int c = h.indexOf(':');
					if (c > 0) headers.computeIfAbsent(h.substring(0, c).trim(), k -> new ArrayList<>()).add(h.substring(c + 1).trim());
				}
				String target = rl.length > 1 ? rl[1] : "/", rawQuery = null;
				int qm = target.indexOf('?');
				if (qm >= 0) {
					rawQuery = target.substring(qm + 1);
					target = target.substring(0, qm);
				}
				String upgrade = first(headers, "Upgrade");
				if ("websocket".equalsIgnoreCase(upgrade)) {
					WebSocket ws = new WebSocket(s, target, rawQuery, headers);
					Listener l = upgrader == null ? null : upgrader.accept(ws);
					if (l == null) {
						write(out, new Http.Resp(404, null), false);
						break;
					}
					String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
							(first(headers, "Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
					out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
							+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					ws.run(in, l);
					return;
				}
				byte[] body = body(in, headers);
				Http.Resp resp = router.dispatch(rl[0].toUpperCase(), target, rawQuery, headers, body);
				if (Servers.verbose) System.err.println(rl[0] + " " + rl[1] + " -> " + resp.status);
				boolean keep = !"close".equalsIgnoreCase(first(headers, "Connection"));
				write(out, resp, keep);
				if (!keep) break;
			}
		} catch (Exception ignore) {
			// the peer went away
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}

	private static String first(Map<String, List<String>> headers, String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet())
			if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
		return null;
	}

	private static byte[] body(DataInputStream in, Map<String, List<String>> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
				byte[] chunk = new byte[n];
				in.readFully(chunk);
				b.write(chunk);
			}
			while (!line(in).isEmpty()) {
				// trailers
			}
			return b.toByteArray();
		}
		String cl = first(headers, "Content-Length");
		byte[] body = new byte[cl == null ? 0 : Integer.parseInt(cl)];
		in.readFully(body);
		return body;
	}

	/** One CRLF-ended line (ISO-8859-1), or null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (sb.length() == 0) return null;
				throw new EOFException();
			}
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	private static void write(OutputStream out, Http.Resp resp, boolean keep) throws IOException {
		byte[] b = resp.body == null ? new byte[0] : resp.body instanceof byte[] ? (byte[]) resp.body
				: (resp.body instanceof String ? (String) resp.body : Http.GSON.toJson(resp.body)).getBytes(StandardCharsets.UTF_8);
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(resp.status).append(resp.status < 300 ? " OK" : " Error").append("\r\n");
		if (!(resp.body instanceof byte[])) h.append("Content-Type: application/json; charset=utf-8\r\n");
		for (Map.Entry<String, String> e : resp.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		h.append("Content-Length: ").append(b.length).append("\r\n").append(keep ? "" : "Connection: close\r\n").append("\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}
}
