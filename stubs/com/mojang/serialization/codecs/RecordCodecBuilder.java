// Stand-in for the host API (Mojang DataFixerUpper's RecordCodecBuilder): record codecs from named fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** One field of a record: its map codec and the getter that reads it from the record. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A codec writing the record as a JSON object with one member per field. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<O>> builder) {
        // This stub's codec only writes and reads gson JSON objects and throws on bad input,
        // whereas DataFixerUpper's record codecs work with any DynamicOps and report failures in a
        // DataResult.
        MapCodec<O> map = builder.apply(new Instance<>()).mapCodec();
        return Codec.of("record", map::encode, map::decode);
    }

    private void encodeField(O record, JsonObject into) {
        codec.encodeInto(getter.apply(record), into);
    }

    private F decodeField(JsonObject from) {
        return codec.decodeFrom(from);
    }

    /** Result of grouping and applying fields. */
    public interface App<O> {
        MapCodec<O> mapCodec();
    }

    public interface F6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * This stub offers a group of exactly six fields only, while DataFixerUpper's
         * Instance.group has overloads for one up to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) {
            return new P6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<O, T1> f1;
        private final RecordCodecBuilder<O, T2> f2;
        private final RecordCodecBuilder<O, T3> f3;
        private final RecordCodecBuilder<O, T4> f4;
        private final RecordCodecBuilder<O, T5> f5;
        private final RecordCodecBuilder<O, T6> f6;

        private P6(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
        }

        public App<O> apply(Instance<O> instance, F6<T1, T2, T3, T4, T5, T6, O> factory) {
            MapCodec<O> map = new MapCodec<>() {
                @Override
                public void encodeInto(O value, JsonObject into) {
                    f1.encodeField(value, into);
                    f2.encodeField(value, into);
                    f3.encodeField(value, into);
                    f4.encodeField(value, into);
                    f5.encodeField(value, into);
                    f6.encodeField(value, into);
                }

                @Override
                public O decodeFrom(JsonObject from) {
                    return factory.apply(f1.decodeField(from), f2.decodeField(from), f3.decodeField(from),
                            f4.decodeField(from), f5.decodeField(from), f6.decodeField(from));
                }
            };
            return () -> map;
        }
    }
}
