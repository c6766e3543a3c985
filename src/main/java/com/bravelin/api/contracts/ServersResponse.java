/*
 * List of servers, each giving its name and its backend, chat and event-map URLs.
 */
package com.bravelin.api.contracts;

import java.util.ArrayList;

public class ServersResponse extends ArrayList<ServersResponse.Server> {
    public static class Server {
        public String name;
        public String backend_url;
        public String chat_url;
        public String event_maps_url;
    }
}
