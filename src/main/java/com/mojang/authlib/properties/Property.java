/*
 * Immutable name-value profile property; only the value has a getter, and toString gives
 * name=value.
 */
package com.mojang.authlib.properties;

public class Property {
    private final String name;
    private final String value;

    public Property(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
