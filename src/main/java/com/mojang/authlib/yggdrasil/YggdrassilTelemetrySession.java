/*
 * Stands in as a telemetry session that records nothing: whether it is enabled comes from a system
 * property, setup callbacks are dropped, and every new event is only logged at debug level before
 * the shared empty event is returned.
 */
package com.mojang.authlib.yggdrasil;

import com.google.gson.JsonObject;
import com.mojang.authlib.minecraft.TelemetryEvent;
import com.mojang.authlib.minecraft.TelemetryPropertyContainer;
import com.mojang.authlib.minecraft.TelemetrySession;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YggdrassilTelemetrySession implements TelemetrySession {

    private Logger logger = LogManager.getLogger(YggdrasilGameProfileRepository.class);
    
    /**
     * Read once at class load; true only if the property is set to "true", ignoring case, so an
     * absent property disables telemetry.
     */
    private static final boolean LAUNCHER_DEBUG_TELEMETRY = Boolean.getBoolean("launcher.authlib.debugTelemetry");
    
    public YggdrassilTelemetrySession() { }
    
    @Override
    public boolean isEnabled() {
        return LAUNCHER_DEBUG_TELEMETRY;
    }

    public TelemetryPropertyContainer globalProperties() {
        // A fresh empty object on each call, so anything written here is not kept.
        return TelemetryPropertyContainer.forJsonObject(new JsonObject());
    }

    @Override
    public void eventSetupFunction(Consumer<TelemetryPropertyContainer> consumer) { }

    @Override
    public TelemetryEvent createNewEvent(String eventType) {
        logger.debug("Telemetry event: {}", eventType);
        // Same empty event for every event type.
        return TelemetryEvent.EMPTY;
    }

}
