/*
 * Replaces the chat server's SignalR hub "<api-chat>chat" that apichat/signalr/ChatClient reaches with
 * com.microsoft.signalr: POST chat/negotiate (negotiateVersion 1, WebSockets only), then the JSON hub
 * protocol over a WebSocket (handshake, invocations, pings, close; each record ends with 0x1e).
 * Clients invoke Send, Ack, Read, TypingOn and TypingOff; the hub calls Message, Read, Ack, TypingOn/Off,
 * Online/Offline, Joined, Left, Renamed and Error on the connections of the chat's members.
 * The token is the main API's ("Authorization: Token <t>", or the access_token query); the token
 * "public-<chat id>" listens to one public chat without being a member.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class ChatHub implements WebSocket.Upgrader {
	private static final String RS = "\u001e";
	private static final Map<Store, ChatHub> HUBS = new WeakHashMap<>();
	private static final ScheduledExecutorService PINGS = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stubserver-chat-ping");
		t.setDaemon(true);
		return t;
	});

	/** The hub of a store (one per running set of servers). */
	static synchronized ChatHub of(Store store) {
		return HUBS.computeIfAbsent(store, ChatHub::new);
	}

	private static final class Conn {
		final String id = Store.uuid(), token = Store.uuid();
		final Store.User user;
		final String publicChat;
		WebSocket ws;
		boolean ready;

		Conn(Store.User user, String publicChat) {
			this.user = user;
			this.publicChat = publicChat;
		}
	}

	private final Store store;
	private final Map<String, Conn> pending = new HashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();

	private ChatHub(Store store) {
		this.store = store;
		// the client drops a connection that stays silent for 30 s
		ScheduledFuture<?> f = PINGS.scheduleAtFixedRate(() -> {
			for (Conn c : conns) c.ws.send("{\"type\":6}" + RS);
		}, 15, 15, TimeUnit.SECONDS);
		Servers.addStopper(() -> f.cancel(false));
	}

	void routes(Http.Router r) {
		// This negotiate offers only the WebSockets transport and always answers negotiateVersion
		// 1, whatever negotiateVersion the client's query asks for. An ASP.NET Core SignalR server
		// also lists Server-Sent Events and Long Polling by default. It answers version 0, without
		// a connectionToken, to a client that asks for 0.
		r.on("POST /chat/negotiate", req -> {
			Conn c = conn(req.token() != null ? req.token() : req.q("access_token"));
			if (c == null) throw Http.fail(401, "Unauthorized");
			pending.put(c.token, c);
			JsonArray transports = new JsonArray();
			transports.add(obj("transport", "WebSockets", "transferFormats", new String[]{"Text", "Binary"}));
			return obj("connectionId", c.id, "connectionToken", c.token, "negotiateVersion", 1, "availableTransports", transports);
		});
	}

	private Conn conn(String token) {
		if (token != null && token.startsWith("public-")) {
			JsonObject c = Chat.find(store, token.substring(7));
			return c != null && Chat.type(c) == Chat.PUBLIC ? new Conn(null, str(c, "id")) : null;
		}
		Store.User u = store.userByToken(token);
		return u == null ? null : new Conn(u, null);
	}

	@Override
	public WebSocket.Listener accept(WebSocket ws) {
		if (!ws.path.replaceAll("/+$", "").equals("/chat")) return null;
		Conn c;
		synchronized (store) {
			c = pending.remove(ws.q("id"));
			if (c == null) return null;
			c.ws = ws;
		}
		return new WebSocket.Listener() {
			@Override
			public void onText(WebSocket ws, String text) {
				synchronized (store) {
					for (String rec : text.split(RS))
						if (!rec.trim().isEmpty()) record(c, rec);
				}
			}

			@Override
			public void onClose(WebSocket ws) {
				synchronized (store) {
					if (conns.remove(c)) presence(c, Chat.OFFLINE, "Offline");
				}
			}
		};
	}

	private void record(Conn c, String rec) {
		JsonObject o = JsonParser.parseString(rec).getAsJsonObject();
		if (!c.ready) {
			// The handshake check here looks only at the protocol name and ignores the "version"
			// field, which a SignalR server also checks against the versions it supports.
			if (!"json".equals(str(o, "protocol"))) {
				c.ws.send("{\"error\":\"Only the json protocol is supported.\"}" + RS);
				c.ws.close();
				return;
			}
			c.ready = true;
			c.ws.send("{}" + RS);
			conns.add(c);
			presence(c, Chat.ONLINE, "Online");
			return;
		}
		int type = o.has("type") ? o.get("type").getAsInt() : 0;
		if (type == 7) c.ws.close();
		// Only invocations (type 1) are acted on here. Their invocationId is ignored and no
		// Completion (type 3) message is ever sent back, while a SignalR server answers every
		// invocation that carries an invocationId with one. Stream messages are dropped without
		// any reply.
		if (type != 1) return;
		JsonArray args = o.getAsJsonArray("arguments");
		JsonObject a = args != null && args.size() > 0 && args.get(0).isJsonObject() ? args.get(0).getAsJsonObject() : new JsonObject();
		String target = str(o, "target");
		if (c.user == null) {
			error(c, a, "forbidden", "chat_private");
			return;
		}
		String me = c.user.uuid;
		JsonObject chat = Chat.find(store, str(a, "cid"));
		if (chat == null) {
			error(c, a, "not_found", "chat_not_found");
			return;
		}
		if (!Chat.isMember(chat, me)) {
			if (!"Send".equals(target) || Chat.type(chat) != Chat.PUBLIC) {
				error(c, a, "forbidden", "chat_private");
				return;
			}
			Chat.join(store, chat, me);
		}
		JsonArray messages = chat.getAsJsonArray("messages");
		String mid = str(a, "mid");
		int at = -1;
		for (int i = 0; i < messages.size(); i++)
			if (mid != null && mid.equals(str(messages.get(i).getAsJsonObject(), "id"))) at = i;
		switch (String.valueOf(target)) {
			case "Send":
				send(c, chat, a);
				break;
			case "Ack":
				// delivered: the message's sender hears of it
				if (at < 0) break;
				String author = str(messages.get(at).getAsJsonObject(), "uid");
				if (!me.equals(author)) toUser(author, "Ack", Chat.event(store, chat, me, Chat.DELIVERED, mid));
				break;
			case "Read":
				if (at < 0) break;
				JsonObject read = chat.getAsJsonObject("read");
				if (!read.has(me) || read.get(me).getAsInt() < at + 1) read.addProperty(me, at + 1);
				for (int i = 0; i <= at; i++) {
					JsonObject m = messages.get(i).getAsJsonObject();
					if (!me.equals(str(m, "uid"))) m.addProperty("r", true);
				}
				toChat(chat, "Read", Chat.event(store, chat, me, Chat.READ, mid), null);
				break;
			case "TypingOn":
			case "TypingOff":
				toChat(chat, target, Chat.event(store, chat, me, target.equals("TypingOn") ? Chat.TYPING_ON : Chat.TYPING_OFF, null), me);
				break;
			default:
				error(c, a, "validation_error", "target_is_unknown");
		}
	}

	/** Stores a message from c's user and sends it to every member (the sender too). */
	private void send(Conn c, JsonObject chat, JsonObject a) {
		String me = c.user.uuid;
		if (empty(str(a, "t"))) {
			error(c, a, "validation_error", "t_is_required");
			return;
		}
		JsonObject m = obj("id", empty(str(a, "id")) ? Store.uuid() : str(a, "id"), "cid", str(chat, "id"), "uid", me,
				"s", Store.now(), "u", Chat.identity(store, me), "t", str(a, "t"), "r", false);
		JsonArray ts = new JsonArray();
		if (a.has("ts") && a.get("ts").isJsonArray())
			for (JsonElement e : a.getAsJsonArray("ts")) {
				String uid = e.isJsonObject() ? str(e.getAsJsonObject(), "uid") : null;
				if (uid != null) ts.add(obj("uid", uid, "u", Chat.identity(store, uid)));
			}
		m.add("ts", ts);
		if (a.has("q") && a.get("q").isJsonObject() && !empty(str(a.getAsJsonObject("q"), "id"))) {
			JsonObject q = a.getAsJsonObject("q"), quoted = null;
			for (JsonElement e : chat.getAsJsonArray("messages"))
				if (str(q, "id").equals(str(e.getAsJsonObject(), "id"))) quoted = e.getAsJsonObject();
			if (quoted != null) q = quoted;
			m.add("q", obj("id", str(q, "id"), "uid", str(q, "uid"), "t", str(q, "t"), "u", Chat.identity(store, str(q, "uid"))));
		}
		if (a.has("m") && a.get("m").isJsonObject()) {
			JsonObject meta = a.getAsJsonObject("m").deepCopy();
			if (!empty(str(meta, "uid"))) meta.add("u", Chat.identity(store, str(meta, "uid")));
			m.add("m", meta);
		}
		JsonArray messages = chat.getAsJsonArray("messages");
		messages.add(m);
		chat.getAsJsonObject("read").addProperty(me, messages.size());
		toChat(chat, "Message", m, null);
	}

	/** Online/Offline to the other members of the user's chats, when the user's first (last) connection comes (goes). */
	private void presence(Conn c, int t, String target) {
		if (c.user == null) return;
		for (Conn x : conns)
			if (x.user == c.user && x != c) return;
		for (JsonObject chat : Chat.chats(store))
			if (Chat.type(chat) != Chat.PUBLIC && Chat.isMember(chat, c.user.uuid))
				toChat(chat, target, Chat.event(store, chat, c.user.uuid, t, null), c.user.uuid);
	}

	private void error(Conn c, JsonObject arg, String type, String info) {
		invoke(c, "Error", obj("request_id", str(arg, "id"), "type", type, "connected", true, "info", info));
	}

	/** Calls target on the connections of the chat's members (but except's) and its public listeners. */
	void toChat(JsonObject chat, String target, JsonObject arg, String except) {
		String id = str(chat, "id");
		for (Conn c : conns)
			if (c.user != null ? Chat.isMember(chat, c.user.uuid) && !c.user.uuid.equals(except) : id.equals(c.publicChat))
				invoke(c, target, arg);
	}

	private void toUser(String uuid, String target, JsonObject arg) {
		for (Conn c : conns)
			if (c.user != null && c.user.uuid.equals(uuid)) invoke(c, target, arg);
	}

	private static void invoke(Conn c, String target, JsonObject arg) {
		JsonArray args = new JsonArray();
		args.add(arg);
		c.ws.send(Http.GSON.toJson(obj("type", 1, "target", target, "arguments", args)) + RS);
	}
}
