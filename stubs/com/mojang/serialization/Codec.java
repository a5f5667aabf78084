// Stand-in for the host API (Mojang DataFixerUpper's Codec): encodes values to and from gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.function.Function;

/**
 * A two-way conversion between {@code A} and a gson {@link JsonElement}. Decoding malformed or
 * out-of-range input throws IllegalArgumentException (so does encoding an out-of-range value).
 */
public interface Codec<A> {
    Codec<Integer> INT = of("int", JsonPrimitive::new, json -> {
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            throw new IllegalArgumentException("Not a number: " + json);
        }
        try {
            // Rejects fractions and overflow; DataFixerUpper's INT uses Number.intValue, so 2.5
            // decodes to 2.
            return new BigDecimal(primitive.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Not an int: " + json);
        }
    });

    Codec<String> STRING = of("string", JsonPrimitive::new, json -> {
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new IllegalArgumentException("Not a string: " + json);
        }
        return primitive.getAsString();
    });

    // --- host side: the conversion itself

    JsonElement encode(A value);

    /**
     * DataFixerUpper's decode takes DynamicOps and returns a DataResult instead of throwing as
     * this stub does.
     */
    A decode(JsonElement json);

    /** A codec from an encoder and a decoder (the decoder throws IllegalArgumentException on bad input). */
    static <A> Codec<A> of(String name, Function<? super A, ? extends JsonElement> encoder,
            Function<? super JsonElement, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                if (json == null) {
                    throw new IllegalArgumentException("Missing " + name + " value");
                }
                return decoder.apply(json);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    // --- what the mod calls

    /** Ints within {@code [min, max]}; anything else is rejected both ways. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, Integer> check = value -> {
            if (value < min || value > max) {
                throw new IllegalArgumentException("Value " + value + " outside of range [" + min + ":" + max + "]");
            }
            return value;
        };
        return of("int[" + min + ":" + max + "]",
                value -> INT.encode(check.apply(value)),
                json -> check.apply(INT.decode(json)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(self + "[xmapped]", value -> self.encode(from.apply(value)), json -> to.apply(self.decode(json)));
    }

    /** This codec as the value of one field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encodeInto(A value, JsonObject map) {
                map.add(name, self.encode(value));
            }

            @Override
            public A decodeFrom(JsonObject map) {
                JsonElement json = map.get(name);
                if (json == null) {
                    throw new IllegalArgumentException("No key " + name + " in " + map);
                }
                try {
                    return self.decode(json);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
                }
            }
        };
    }
}
