/*
 * Telemetry session contract: an enabled check, a property-setup hook and event creation by type
 * name.
 */
package com.mojang.authlib.minecraft;

import java.util.function.Consumer;

public interface TelemetrySession {
    boolean isEnabled();

    void eventSetupFunction(Consumer<TelemetryPropertyContainer> consumer);

    TelemetryEvent createNewEvent(String eventType);
}
