/*
 * Holds a chat participant: an id, an identity whose n and p fields are read back as name and
 * photo, a color derived from the id, and a comparator that puts one chosen admin ahead of
 * everyone and sorts the rest by name.
 */
package com.bravelin.apichat.data;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.chat.ChatColor;

import java.io.Serializable;
import java.util.Comparator;

public class ChatUser implements HasUuid, Serializable {
    public String id;
    public ChatIdentity identity;

    private int _color = 0;

    /**
     * Takes id from the tag's uuid; when tag.u is null, identity is still created but its name and
     * photo stay null.
     */
    public ChatUser(ChatMessageTag tag) {
        this.id = tag.getUuid();
        this.identity = new ChatIdentity();
        this.identity.p = tag.u == null ? null : tag.u.p;
        this.identity.n = tag.u == null ? null : tag.u.n;
    }

    public ChatUser(String id, String identityName, String identityPhoto) {
        this.id = id;
        this.identity = new ChatIdentity();
        this.identity.n = identityName;
        this.identity.p = identityPhoto;
    }

    /**
     * Leaves id and identity null; the identity getters then return null instead of throwing.
     */
    public ChatUser() {
    }

    @Override
    public String getUuid() {
        return id;
    }

    public boolean is(String uuid) {
        return TextUtils.equals(id, uuid);
    }

    public String getIdentityName() {
        if (identity == null) {
            return null;
        }
        return identity.n;
    }

    public String getIdentityPhoto() {
        if (identity == null) {
            return null;
        }
        return identity.p;
    }

    public int getColor() {
        // Zero marks "not computed yet", so the color is derived from the id on first use and
        // reused afterwards.
        if (_color == 0) {
            _color = ChatColor.stringToHslColor(id, 1, 0.45f);
        }
        return _color;
    }

    public static class ByAdminDescThenByNameAscComparator implements Comparator<ChatUser> {
        private String admin;

        public void setAdmin(String admin) {
            this.admin = admin;
        }

        @Override
        public int compare(ChatUser lhs, ChatUser rhs) {
            boolean lhsA = lhs.is(admin);
            boolean rhsA = rhs.is(admin);
            // The admin match outranks names: if only lhs is the admin, Boolean.compare(false,
            // true) gives -1 and lhs sorts first; if both match, the result is 0.
            if (lhsA || rhsA) {
                return Boolean.compare(rhsA, lhsA);
            }
            String lhsN = lhs.getIdentityName();
            String rhsN = rhs.getIdentityName();
            // Missing names compare as empty strings, so unnamed users sort before named ones.
            lhsN = (lhsN == null) ? "" : lhsN;
            rhsN = (rhsN == null) ? "" : rhsN;
            return lhsN.compareToIgnoreCase(rhsN);
        }
    }

}
