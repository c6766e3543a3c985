/*
 * Chat creation request with a name, a type string, an object id and a context name that defaults
 * to "follower".
 */
package com.bravelin.api.contracts;

public class ChatCreateRequest  extends BaseContract {
    public String name;
    public String type;
    public String context_name = "follower";
    public String object_id;

    public ChatCreateRequest(){
    }

    public ChatCreateRequest(String chatName, String chatType) {
        name = chatName;
        type = chatType;
    }

    public ChatCreateRequest(String chatName, int chatType) {
        name = chatName;
        type = getCreateType(chatType);
    }

    /**
     * Maps the numeric type: 2 gives group and 3 (2|1) gives public. 1 or any other value, for
     * example 0, falls back to basic.
     */
    private String getCreateType(int chatType) {
        String type;

        switch (chatType) {
            case 1:
            default:
                type = Type.Basic;
                break;

            case 2:
                type = Type.Group;
                break;

            case (2 | 1):
                type = Type.Public;
                break;
        }

        return type;
    }

    public static class Type {
        public static final String Basic = "basic";
        public static final String Group = "group";
        public static final String Public = "public";
    }
}
