// Stand-in for the host API (Mojang DataFixerUpper's MapCodec): encodes values as fields of a gson JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    // --- host side

    /** Writes the value's fields into {@code map}. */
    public abstract void encodeInto(A value, JsonObject map);

    /** Reads the value from the fields of {@code map}; throws IllegalArgumentException on bad input. */
    public abstract A decodeFrom(JsonObject map);

    /** The value as a fresh JSON object. */
    public JsonElement encode(A value) {
        JsonObject map = new JsonObject();
        encodeInto(value, map);
        return map;
    }

    /** Decodes from a JSON object (anything else is rejected). */
    public A decode(JsonElement json) {
        // Throws here, while the library's decode returns the failure in a DataResult.
        if (!(json instanceof JsonObject map)) {
            throw new IllegalArgumentException("Not a JSON object: " + json);
        }
        return decodeFrom(map);
    }

    // --- what the mod calls

    /** Always decodes to {@code value}, writes no fields. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public void encodeInto(A ignored, JsonObject map) {
            }

            @Override
            public A decodeFrom(JsonObject map) {
                return value;
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
