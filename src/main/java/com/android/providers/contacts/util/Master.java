/*
 * Groups raw contacts under one master raw id, which is fixed at construction. Each added pair of
 * raw id and contact id is kept in the public list in insertion order.
 */
package com.android.providers.contacts.util;

import java.util.ArrayList;

public class Master {
    public ArrayList<Base> list = new ArrayList<>();
    private Long masterRawId;

    public static class Base {
        public Long contactId;
        public Long rawId;

        Base(Long rawId, Long contactId) {
            this.rawId = rawId;
            this.contactId = contactId;
        }
    }

    public Master(Long masterRawId) {
        this.masterRawId = masterRawId;
    }

    public void add(Long rawId, Long contactId) {
        list.add(new Base(rawId, contactId));
    }

    public Long getMasterRawId() {
        return masterRawId;
    }
}
