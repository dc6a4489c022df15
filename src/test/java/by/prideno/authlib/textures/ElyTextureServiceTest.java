/*
 * Tests ElyTextureService against a loopback SkinSystemStub. Before each test, the JDK proxy
 * properties http.proxyHost and http.proxyPort are pointed at the stub, and a fresh service is
 * built. Profiles get random UUIDs and optional Base64 textures properties from payload.
 * onClientThread runs a call under the thread name "Client thread", which these tests expect to
 * change the service's answer.
 */
package by.prideno.authlib.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import skinsystem.SkinSystemStub;

class ElyTextureServiceTest {
    /**
     * This is what the stub answers for Notch: its storage-skins address built from hash ab12.
     */
    private static final String STUB_SKIN_URL = "http://skinsystem.prideno.by/storage/skins/ab12.png";
    private static final String PAYLOAD_SKIN_URL = "http://textures.minecraft.net/texture/cd34";

    private SkinSystemStub skinSystem;
    private ElyTextureService service;

    @BeforeEach
    void startSkinSystem() throws Exception {
        // Port 0 lets the system pick a free port; only Notch has a stored hash, so any other name
        // gets the stub's fallback skin, with the name as its hash.
        skinSystem = new SkinSystemStub(0, ImmutableMap.of("Notch", "ab12"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(skinSystem.getPort()));
        service = new ElyTextureService();
    }

    @AfterEach
    void stopSkinSystem() {
        skinSystem.stop();
    }

    @Test
    void asksSkinSystemForProfileWithoutTextures() {
        assertSkin(STUB_SKIN_URL, "ab12", service.getTextures(profile("Notch")));
    }

    @Test
    void buildsOfflineUrlOnClientThread() {
        final GameProfile withPayload = profile("Steve", payload("Steve", "cd34"));
        // On the client thread the expected skin is a /skins/NAME address with an auth_lib query,
        // not the stub's reply; its hash is the payload's cd34 when there is one, else the name
        // itself, as for Notch.
        assertSkin("http://skinsystem.prideno.by/skins/Steve?auth_lib=1.5.25.8", "cd34",
                onClientThread(() -> service.getTextures(withPayload)));
        assertSkin("http://skinsystem.prideno.by/skins/Notch?auth_lib=1.5.25.8", "Notch",
                onClientThread(() -> service.getTextures(profile("Notch"))));
    }

    @Test
    void prefersSkinSystemForOwnOrUnnamedPayloadUnlessItHasNoSkin() {
        // A payload named notch still counts as Notch's own despite the case, and so does one with
        // no profileName, so the stub's ab12 wins; for Steve the stub has only its fallback, so
        // the payload is kept.
        assertSkin(STUB_SKIN_URL, "ab12", service.getTextures(profile("Notch", payload("notch", "cd34"))));
        assertSkin(STUB_SKIN_URL, "ab12", service.getTextures(profile("Notch", payload(null, "cd34"))));
        assertSkin(PAYLOAD_SKIN_URL, "cd34", service.getTextures(profile("Steve", payload("Steve", "cd34"))));
    }

    @Test
    void cachesOnlineAnswer() {
        service.getTextures(profile("Notch"));
        // With the stub stopped, the second call can only pass by reusing the first call's answer.
        skinSystem.stop();
        assertSkin(STUB_SKIN_URL, "ab12", service.getTextures(profile("Notch")));
    }

    @Test
    void keepsPayloadForElyFlagIncompleteProfileOrOtherPlayer() {
        final GameProfile flagged = profile("Notch", payload("Notch", "cd34"));
        // The ely property keeps the payload even though it names the profile's own player.
        flagged.getProperties().put("ely", new Property("ely", "but why"));
        assertSkin(PAYLOAD_SKIN_URL, "cd34", service.getTextures(flagged));

        // A null id makes isComplete false, and the payload is kept.
        final GameProfile incomplete = new GameProfile(null, "Notch");
        incomplete.getProperties().put("textures", payload("Notch", "cd34"));
        assertSkin(PAYLOAD_SKIN_URL, "cd34", service.getTextures(incomplete));

        assertSkin(PAYLOAD_SKIN_URL, "cd34", service.getTextures(profile("Notch", payload("Steve", "cd34"))));
    }

    @Test
    void givesNoTexturesForUndecodablePayload() {
        // Valid Base64 around broken JSON yields an empty map rather than an exception.
        final Property garbage = new Property("textures", Base64.encodeBase64String("{not json".getBytes(StandardCharsets.UTF_8)));
        assertTrue(service.getTextures(profile("Notch", garbage)).isEmpty());
    }

    private static GameProfile profile(final String name, final Property... properties) {
        // The random UUID keeps the profile complete for any non-blank name; every property goes
        // under the textures key, whatever its own name.
        final GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        for (final Property property : properties) {
            profile.getProperties().put("textures", property);
        }
        return profile;
    }

    private static Property payload(final String profileName, final String skinHash) {
        // For example, payload("Steve", "cd34") gives
        // {"profileName":"Steve","textures":{"SKIN":{"url":PAYLOAD_SKIN_URL,"hash":"cd34"}}}; a
        // null name leaves out the profileName key.
        final String json = "{" + (profileName == null ? "" : "\"profileName\":\"" + profileName + "\",")
                + "\"textures\":{\"SKIN\":{\"url\":\"" + PAYLOAD_SKIN_URL + "\",\"hash\":\"" + skinHash + "\"}}}";
        return new Property("textures", Base64.encodeBase64String(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static <T> T onClientThread(final Supplier<T> call) {
        final Thread thread = Thread.currentThread();
        final String name = thread.getName();
        // Renames the running thread instead of starting a new one; finally restores the old name
        // even if the call throws.
        thread.setName("Client thread");
        try {
            return call.get();
        } finally {
            thread.setName(name);
        }
    }

    private static void assertSkin(final String url, final String hash,
                                   final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures) {
        final MinecraftProfileTexture skin = textures.get(MinecraftProfileTexture.Type.SKIN);
        assertEquals(url, skin.getUrl());
        assertEquals(hash, skin.getHash());
    }
}
