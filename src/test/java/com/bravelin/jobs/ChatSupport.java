/*
 * Builds the chat server's data and a second hub client for the chat tests. chat and group write
 * JSON records straight into the shared stub store, so the app finds them on its first load. Hub
 * opens its own hub connection as another user and records every call the hub pushes to it. A test
 * can then act as that user with invoke and check what reached them with heard, closing the
 * connection when done.
 */
package com.bravelin.jobs;

import com.bravelin.Phone;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.TransportEnum;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Servers;
import stubserver.Store;

/** Chats on the chat server for the chat job tests, and a second user who talks over the hub. */
final class ChatSupport {
    /** A one-to-one chat of a and b in the chat server's data, b having said first; returns its id. */
    static String chat(Store.User a, Store.User b, String first) {
        // Users are listed as a then b, and the only message is b's, stamped with the store's
        // current time. The "type" of 1 is the value that group later overwrites with 2.
        JsonObject chat = new JsonObject();
        String id = Store.uuid();
        chat.addProperty("id", id);
        chat.addProperty("type", 1);
        JsonArray users = new JsonArray();
        users.add(a.uuid);
        users.add(b.uuid);
        chat.add("users", users);
        JsonObject message = new JsonObject();
        message.addProperty("uid", b.uuid);
        message.addProperty("t", first);
        message.addProperty("s", Store.now());
        JsonArray messages = new JsonArray();
        messages.add(message);
        chat.add("messages", messages);
        // Adding the object to the store's "chats" list is what makes the chat visible to the
        // server. Later changes to this same object are seen by the server too, which is how group
        // edits it after this returns.
        Servers.store().list("chats").add(chat);
        return id;
    }

    /** A group chat named name, made by admin with the members, holding one message of admin; returns its id. */
    static String group(String name, Store.User admin, Store.User... members) {
        // members must hold at least one user, since members[0] is read here; with none this
        // throws ArrayIndexOutOfBoundsException. chat has already put admin and members[0] in the
        // users array.
        String id = chat(admin, members[0], "Welcome");
        JsonObject chat = Servers.store().find("chats", id);
        chat.addProperty("type", 2);
        chat.addProperty("name", name);
        chat.addProperty("external_admin_id", admin.uuid);
        // The loop starts at 1 because members[0] is already a user. For example, group(name, ann,
        // me, tom) leaves users as [ann, me, tom].
        for (int i = 1; i < members.length; i++) chat.getAsJsonArray("users").add(members[i].uuid);
        // The opening "Welcome" message was written with members[0] as its sender, so it is given
        // back to the admin here.
        chat.getAsJsonArray("messages").get(0).getAsJsonObject().addProperty("uid", admin.uuid);
        return id;
    }

    /** A second user connected to the chat hub as the app's chat client connects, hearing what the hub calls on it. */
    static final class Hub implements AutoCloseable {
        /**
         * One connection per Hub, authorized with a token the stub store issues for that user.
         */
        private final HubConnection connection;
        /** Target name ("Message", "Read", ...) and argument of each call heard, in order. */
        final List<String> heard = new CopyOnWriteArrayList<>();

        Hub(Store.User user) {
            connection = HubConnectionBuilder.create(Phone.servers.get("api-chat") + "chat")
                    .withTransport(TransportEnum.WEBSOCKETS)
                    .withHeader("Authorization", "Token " + Servers.store().issueToken(user))
                    .build();
            for (String target : new String[]{"Message", "Read", "Ack", "TypingOn", "TypingOff", "Joined", "Left", "Renamed", "Error"}) {
                // Handlers are registered before start, so no call that arrives right after
                // connecting is missed. They run on the connection's thread while the test reads
                // heard, which is why that list is copy-on-write.
                connection.on(target, arg -> heard.add(target + " " + arg), JsonObject.class);
            }
            // start is awaited so the constructor returns only once the connection is open, ready
            // for invoke.
            connection.start().blockingAwait();
        }

        /** Invokes a hub method (Send, Read, TypingOn ...) with the chat id and the given fields. */
        void invoke(String method, String chat, String... fields) {
            JsonObject arg = new JsonObject();
            arg.addProperty("cid", chat);
            // fields are read as name/value pairs, and an unpaired last entry is dropped. For
            // example, ("t", "Hi", "x") gives {"cid": chat, "t": "Hi"}.
            for (int i = 0; i + 1 < fields.length; i += 2) arg.addProperty(fields[i], fields[i + 1]);
            // send does not wait for a result from the hub. Any effect must be polled for, through
            // heard or the store.
            connection.send(method, arg);
        }

        boolean heard(String target, String text) {
            // Each entry is matched on the target followed by a space, then the text anywhere in
            // the argument's JSON. For example, heard("Typing", ...) never matches a "TypingOn
            // ..." entry.
            for (String call : heard) if (call.startsWith(target + " ") && call.contains(text)) return true;
            return false;
        }

        @Override
        public void close() {
            // Stopping blocks until the connection is closed, so a try-with-resources block ends
            // with that user offline.
            connection.stop().blockingAwait();
        }
    }

    /**
     * Only static helpers and the nested Hub are meant to be used, so the class cannot be made.
     */
    private ChatSupport() {
    }
}
