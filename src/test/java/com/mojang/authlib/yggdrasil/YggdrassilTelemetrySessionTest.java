/*
 * Checks that a new YggdrassilTelemetrySession reports itself disabled and that createNewEvent
 * returns the shared TelemetryEvent.EMPTY instance itself, checked by identity through assertSame
 * rather than equals.
 */
package com.mojang.authlib.yggdrasil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.minecraft.TelemetryEvent;
import com.mojang.authlib.minecraft.TelemetrySession;

import org.junit.jupiter.api.Test;

class YggdrassilTelemetrySessionTest {
    @Test
    void isOffAndSendsNothing() {
        final TelemetrySession session = new YggdrassilTelemetrySession();
        assertFalse(session.isEnabled());
        assertSame(TelemetryEvent.EMPTY, session.createNewEvent("world_loaded"));
    }
}
