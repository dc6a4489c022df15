/*
 * Reads player names from the command line and asks ElyTextureService for each name's textures
 * twice: once on the main thread and once on a new thread named "Client thread". Each texture's
 * URL and hash is printed. It then prints whether a fresh YggdrassilTelemetrySession is enabled
 * and whether its createNewEvent returns the shared EMPTY event.
 */
import by.prideno.authlib.textures.ElyTextureService;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.TelemetryEvent;
import com.mojang.authlib.minecraft.TelemetrySession;
import com.mojang.authlib.yggdrasil.YggdrassilTelemetrySession;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the game's part: asks the library for each named player's textures, off and on the client thread,
 * then opens a telemetry session.
 */
public class AuthlibExample {
    public static void main(final String[] args) throws InterruptedException {
        final ElyTextureService textureService = new ElyTextureService();
        for (final String name : args) {
            // A name-based UUID from "OfflinePlayer:" plus the name gives the same id for the same
            // name on every run, so the profile is complete for any non-blank name.
            final GameProfile profile = new GameProfile(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            print(name + " off the client thread", textureService.getTextures(profile));
            // The thread gets this exact name because ElyTextureServiceTest expects a different
            // answer under it, a /skins/NAME address instead of the skin system's reply.
            final Thread clientThread = new Thread(
                    () -> print(name + " on the client thread", textureService.getTextures(profile)), "Client thread");
            clientThread.start();
            // Joining keeps both lines for one name together before the next name starts.
            clientThread.join();
        }

        final TelemetrySession telemetry = new YggdrassilTelemetrySession();
        System.out.println("telemetry isEnabled: " + telemetry.isEnabled());
        System.out.println("createNewEvent gave TelemetryEvent.EMPTY: "
                + (telemetry.createNewEvent("world_loaded") == TelemetryEvent.EMPTY));
    }

    private static void print(final String what, final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures) {
        // An empty map makes forEach print nothing, so this line is that call's only output.
        if (textures.isEmpty()) {
            System.out.println(what + ": no textures");
        }
        textures.forEach((type, texture) ->
                System.out.println(what + ": " + type + " " + texture.getUrl() + " hash " + texture.getHash()));
    }
}
