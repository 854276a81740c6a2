/*
 * Fixed once built, since it has no setters; the server id is a long, not a string as in Survey.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;

/**
 * An offer's category: the server's numeric id and its name. Serializable because it travels
 * inside an Offer extra.
 */
public class Category implements Serializable {
    private long serverId;
    private String name;

    public Category(long serverId, String name) {
        this.serverId = serverId;
        this.name = name;
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }
}
