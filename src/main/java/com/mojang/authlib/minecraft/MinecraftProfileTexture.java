/*
 * Immutable pair of a texture's URL and hash, keyed in texture maps by Type, whose only constant
 * is SKIN.
 */
package com.mojang.authlib.minecraft;

import com.google.common.base.MoreObjects;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN
    }

    private final String url;
    private final String hash;

    public MinecraftProfileTexture(final String url, final String hash) {
        this.url = url;
        this.hash = hash;
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("url", url).add("hash", hash).toString();
    }
}
