/*
 * Carries a decoded texture payload: the player name and the textures keyed by type.
 */
package com.mojang.authlib.yggdrasil.response;

import com.google.common.base.MoreObjects;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;

public class MinecraftTexturesPayload {
    /**
     * With no constructor or setters, these fields can only be set by reflection, as Gson binding
     * does; there a key missing from the JSON leaves its field null.
     */
    private String profileName;
    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures;

    public String getProfileName() {
        return profileName;
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures() {
        return textures;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("profileName", profileName).add("textures", textures).toString();
    }
}
