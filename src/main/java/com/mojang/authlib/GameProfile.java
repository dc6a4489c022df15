/*
 * Holds a player's id and name, plus a multimap of properties that callers fill through
 * getProperties, which hands out the field itself rather than a copy.
 */
package com.mojang.authlib;

import com.google.common.base.MoreObjects;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GameProfile {
    private final UUID id;
    private final String name;
    /**
     * LinkedHashMultimap keeps keys and values in the order they were put.
     */
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public GameProfile(final UUID id, final String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Multimap<String, Property> getProperties() {
        return properties;
    }

    /**
     * False when id is null or name is null, empty or whitespace only; a random UUID with the name
     * Notch counts as complete.
     */
    public boolean isComplete() {
        return id != null && StringUtils.isNotBlank(name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("properties", properties)
                .toString();
    }
}
