/*
 * Marker interface with no methods; EMPTY is one shared instance, compared by identity.
 */
package com.mojang.authlib.minecraft;

public interface TelemetryEvent {
    TelemetryEvent EMPTY = new TelemetryEvent() { };
}
