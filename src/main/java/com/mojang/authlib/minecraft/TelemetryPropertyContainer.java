/*
 * Wraps a Gson JsonObject as a property container whose only override, toString, prints that
 * object's current JSON text.
 */
package com.mojang.authlib.minecraft;

import com.google.gson.JsonObject;

public interface TelemetryPropertyContainer {
    static TelemetryPropertyContainer forJsonObject(final JsonObject object) {
        return new TelemetryPropertyContainer() {
            @Override
            public String toString() {
                return object.toString();
            }
        };
    }
}
