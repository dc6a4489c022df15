package com.mojang.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads and writes a UUID as its 32 hex digits without dashes, as profile payloads carry it.
 */
public class UUIDTypeAdapter extends TypeAdapter<UUID> {
    @Override
    public void write(final JsonWriter out, final UUID value) throws IOException {
        out.value(value.toString().replace("-", ""));
    }

    /**
     * Inserts dashes into 32 hex digits in groups of 8-4-4-4-12.
     */
    @Override
    public UUID read(final JsonReader in) throws IOException {
        final String hex = in.nextString();
        // Already-dashed text has no run of 32 word characters, so it passes through unchanged.
        return UUID.fromString(hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }
}
