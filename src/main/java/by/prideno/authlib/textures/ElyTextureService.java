/*
 * Resolves the skin and cape textures for a game profile, either from the textures payload
 * embedded in the profile or from a remote skin service. getTextures wraps getTextureMap, which
 * decodes the first "textures" property and picks a source from the profile's flags and
 * completeness. When the remote service is chosen, calls on the thread named "Client thread" build
 * a skin entry locally without network access, while other threads query the service and cache
 * results per profile name. An empty or missing remote answer falls back to the payload's own
 * textures, so callers always get a non-null map.
 */
package by.prideno.authlib.textures;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.response.MinecraftTexturesPayload;
import com.mojang.util.UUIDTypeAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElyTextureService {
    private static final String LIB_VERSION = "1.5.25.8";
    private static final String SKIN_SYSTEM_BASE_URL = "http://skinsystem.prideno.by";
    private static final String OFFLINE_SKIN_REQUEST_URL = SKIN_SYSTEM_BASE_URL + "/skins/%s?auth_lib=%s";
    private static final String ONLINE_SKIN_REQUEST_URL = SKIN_SYSTEM_BASE_URL + "/textures/%s?auth_lib=%s";

    private static final Logger LOGGER = LogManager.getLogger();

    private final Gson gson;
    /**
     * Keyed by the exact profile name string, so names differing only in case are cached
     * separately; holds only non-null responses.
     */
    private final Cache<String, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> onlineTextureCache;

    public ElyTextureService() {
        gson = new GsonBuilder().registerTypeAdapter(UUID.class, new UUIDTypeAdapter()).create();
        // Entries expire 30 minutes after being written, and soft values let the garbage collector
        // drop them under memory pressure before that.
        onlineTextureCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).softValues().build();
    }

    /**
     * Retrieves player textures map for the given profile.
     * Textures are taken from Ely unless the profile has the "ely" property,
     * is incomplete, or its payload refers to another player's skin;
     * in those cases the texture map from the payload of this profile is returned.
     *
     * @param profile the profile
     * @return a non-null textures dictionary which may be empty
     * @throws RuntimeException if any exceptional situation occurs
     */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(final GameProfile profile) {
        // ofProfile keeps the log readable when the profile or its name is null.
        debug("Getting textures for {}", ofProfile(profile));
        final long start = System.nanoTime();
        final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textureMap;

        try {
            // A RuntimeException is logged here with the profile and then rethrown unchanged, so
            // callers still see the failure.
            textureMap = getTextureMap(profile);
        } catch (RuntimeException rE) {
            error("Could not get texture map of " + ofProfile(profile), rE);
            throw rE;
        }

        // The elapsed time is nanoseconds divided by 1E6, e.g. 2,500,000 ns is logged as 2.5 ms.
        debug("Done for {} in {} ms. Textures: {}", ofProfile(profile), (System.nanoTime() - start) / 1E6, textureMap);
        // getTextureMap can return null when the online lookup fails and the payload is absent, so
        // the result is normalised to an empty map.
        return ofTextureMap(textureMap);
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextureMap(final GameProfile gameProfile) {
        final String profileName = gameProfile.getName();
        // Only the first "textures" property is used; any further ones are ignored.
        final Property textureProperty = Iterables.getFirst(gameProfile.getProperties().get("textures"), null);

        if (textureProperty == null) {
            // the profile doesn't contain textures, asking Ely for them
            debug("No textures in the profile of {}", profileName);
            return getElyTexture(profileName, null);
        }

        final MinecraftTexturesPayload payload;
        try {
            // A broken payload does not abort the lookup: it is logged and yields an empty map
            // instead of asking the remote service.
            payload = decodePayload(textureProperty);
        } catch (RuntimeException e) {
            error("Could not decode textures payload of " + profileName, e);
            return Collections.emptyMap();
        }

        // The "ely" flag is checked before completeness, so a flagged profile always uses its own
        // payload, even when complete.
        if (gameProfile.getProperties().containsKey("ely")) {
            debug("Ely flag found in the profile of {}", ofProfile(gameProfile));
            return ofPayload(payload);
        }

        if (gameProfile.isComplete()) {
            debug("Received complete profile of {} with textures: {}", profileName, payload);
            return getTexturesUsingPayload(gameProfile, payload);
        } else {
            debug("Got incomplete profile; returning it as-is: {}", gameProfile);
            return ofPayload(payload);
        }
    }

    private MinecraftTexturesPayload decodePayload(final Property textureProperty) {
        // The property value is Base64 text whose decoded bytes are read as UTF-8 JSON.
        final String json = new String(Base64.decodeBase64(textureProperty.getValue()), Charsets.toCharset("UTF-8"));
        final MinecraftTexturesPayload payload = gson.fromJson(json, MinecraftTexturesPayload.class);
        // Gson yields null for empty input; Validate turns that into a NullPointerException, which
        // getTextureMap catches as a RuntimeException.
        return Validate.notNull(payload, "payload");
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTexturesUsingPayload(
            final GameProfile gameProfile, final MinecraftTexturesPayload payload
    ) {
        // A payload without a profile name, or one naming this same player regardless of case,
        // goes to the remote service; one naming another player keeps its own textures.
        if (isNullSkin(payload) || isOwnSkin(gameProfile, payload)) {
            debug("Will use Ely for {}", gameProfile.getName());
            return getElyTexture(gameProfile.getName(), payload);
        } else {
            debug("Texture payload of {} refers to {}; won't use Ely",
                    gameProfile.getName(),
                    payload.getProfileName() == null ? "(no profile name)" : payload.getProfileName());
            return payload.getTextures();
        }
    }

    private static boolean isOwnSkin(final GameProfile gameProfile, final MinecraftTexturesPayload payload) {
        // equalsIgnoreCase treats two nulls as equal, so a null profile name matched with a null
        // payload name counts as the player's own skin.
        return StringUtils.equalsIgnoreCase(
                gameProfile.getName(),
                payload == null ? null : payload.getProfileName()
        );
    }

    private static boolean isNullSkin(final MinecraftTexturesPayload payload) {
        return payload == null || payload.getProfileName() == null;
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getElyTexture(
            final String profileName, final MinecraftTexturesPayload payload
    ) {
        // Without a name there is nothing to request, so an empty map is returned and no request
        // is made.
        if (profileName == null) {
            debug("Cannot proceed with null profile name");
            return Collections.emptyMap();
        }

        // Threads are told apart only by their name, so only a thread called exactly "Client
        // thread" takes the offline path.
        if (isClientThread()) {
            return getElyTextureOffline(profileName, payload);
        }

        // Not the client thread, will call Ely.by for textures

        final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> elyTextures = getElyTextureOnline(profileName);
        // A failed or empty online answer makes this return the payload's textures, or an empty
        // map when payload is null.
        if (detectIfNotFoundOnline(elyTextures)) {
            debug("Ely does not contain skins for {}", profileName);
            return ofPayload(payload);
        } else {
            return elyTextures;
        }
    }

    private static boolean detectIfNotFoundOnline(final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> onlineResult) {
        // A missing SKIN entry counts as not found, even if other texture types such as a cape are
        // present.
        if (onlineResult == null || onlineResult.isEmpty() || !onlineResult.containsKey(MinecraftProfileTexture.Type.SKIN)) {
            return true;
        }

        final MinecraftProfileTexture skinTexture = onlineResult.get(MinecraftProfileTexture.Type.SKIN);
        // A skin URL on this fixed default host is treated as the service having no skin of its
        // own for the player.
        return skinTexture.getUrl().startsWith("http://skins.minecraft.net");
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getElyTextureOffline(
            final String profileName, final MinecraftTexturesPayload payload
    ) {
        debug("Requesting textures offline for {}", profileName);
        final String hash;
        if (payload == null || payload.getTextures().get(MinecraftProfileTexture.Type.SKIN) == null) {
            // no skin in the payload: the profile name serves as the hash
            hash = profileName;
        } else {
            // reuse the hash of the skin from the payload
            hash = payload.getTextures().get(MinecraftProfileTexture.Type.SKIN).getHash();
        }
        // Only a SKIN entry is produced; its URL points at the service's skin endpoint for this
        // name plus the library version, and no network call happens here.
        return ofTexture(String.format(OFFLINE_SKIN_REQUEST_URL, profileName, LIB_VERSION), hash);
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getElyTextureOnline(final String profileName) {
        debug("Requesting textures online for {}", profileName);

        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textureMap =
                onlineTextureCache.getIfPresent(profileName);

        // A cache hit skips the network entirely until the entry expires or its soft value is
        // collected.
        if (textureMap != null) {
            debug("Got online textures of {} from cache", profileName);
            return textureMap;
        }

        try {
            textureMap = fetchOnlineTextures(profileName);
        } catch (IOException ioE) {
            // The IOException is only logged, leaving textureMap null so the caller falls back to
            // the payload.
            error(ioE);
        }

        if (textureMap != null) {
            onlineTextureCache.put(profileName, textureMap);
        }

        return textureMap;
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> fetchOnlineTextures(final String profileName)
            throws IOException {
        // The profile name is URL-encoded as UTF-8, e.g. a space becomes "+", before being placed
        // in the request path.
        final URL url = new URL(String.format(ONLINE_SKIN_REQUEST_URL, URLEncoder.encode(profileName, "UTF-8"), LIB_VERSION));
        try {
            if (debug) {
                return fetchDebug(url);
            } else {
                return fetchDefault(url);
            }
        } catch (IOException ioE) {
            // The cause is wrapped so the log entry names the profile and the exact URL that
            // failed.
            throw new IOException("could not fetch Ely textures of " + profileName + "; url: " + url, ioE);
        }
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> fetchDebug(final URL url) throws IOException {
        // The whole body is read into a string first so it can be logged and quoted in the parse
        // error.
        final String response = IOUtils.toString(url, charsetUTF8());
        debug("Request: {}, response: {}", url, response);
        try {
            return gson.fromJson(response, textureMapType());
        } catch (RuntimeException rE) {
            // Parse failures become IOException so getElyTextureOnline handles them like network
            // errors.
            throw new IOException("could not parse response: \"" + response + "\"", rE);
        }
    }

    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> fetchDefault(final URL url) throws IOException {
        InputStreamReader reader = null;
        try {
            // The response is streamed straight into Gson without buffering the body, unlike
            // fetchDebug.
            reader = new InputStreamReader(url.openStream(), charsetUTF8());
            return gson.fromJson(reader, textureMapType());
        } catch (RuntimeException rE) {
            throw new IOException("could not parse response", rE);
        } finally {
            if (reader != null) {
                // Closing in finally releases the connection stream even when parsing throws.
                IOUtils.closeQuietly(reader);
            }
        }
    }

    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> ofPayload(
            final MinecraftTexturesPayload payload
    ) {
        if (payload == null || payload.getTextures() == null) {
            return Collections.emptyMap();
        } else {
            return payload.getTextures();
        }
    }

    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> ofTexture(
            final String url, final String hash
    ) {
        return Collections.singletonMap(
                MinecraftProfileTexture.Type.SKIN,
                new MinecraftProfileTexture(url, hash)
        );
    }

    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> ofTextureMap(
            final Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textureMap
    ) {
        if (textureMap == null) {
            return Collections.emptyMap();
        } else {
            return textureMap;
        }
    }

    /**
     * Returns the name when present, the profile object itself when the name is null, and a
     * placeholder text for a null profile.
     */
    private static Object ofProfile(final GameProfile profile) {
        if (profile == null) {
            return "(null profile)";
        } else if (profile.getName() == null) {
            return profile;
        } else {
            return profile.getName();
        }
    }

    private static Type textureMapType() {
        // A TypeToken subclass keeps the generic key and value types so Gson builds an enum-keyed
        // map of texture objects.
        return new TypeToken<Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>>() {}.getType();
    }

    private static Charset charsetUTF8() {
        return Charset.forName("UTF-8");
    }

    private static boolean isClientThread() {
        return "Client thread".equals(Thread.currentThread().getName());
    }

    /**
     * Read once at class load from the ely.authlib.debug system property; only the text "true" in
     * any letter case enables it.
     */
    static final boolean debug = Boolean.parseBoolean(System.getProperty("ely.authlib.debug", Boolean.FALSE.toString()));

    /**
     * Debug messages are written at info level, and only when the debug flag is set, so they stay
     * silent by default.
     */
    private static void debug(final String s, final Object... o) {
        if (debug) {
            LOGGER.info(s, o);
        }
    }

    private static void error(final String s, final Throwable t) {
        LOGGER.error(s, t);
    }

    private static void error(final Throwable t) {
        // Logs only the throwable itself, with no accompanying message text.
        LOGGER.error(t);
    }
}
