// Stand-in for the host API (Minecraft's RegistryFriendlyByteBuf): a packet buffer over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Packet buffer with the usual wire layout: VarInt/VarLong as 7-bit groups, strings and byte arrays
 * prefixed by their VarInt byte length, enums as their VarInt ordinal, UUID as two longs.
 * Length limits are enforced on both sides: writes throw {@link EncoderException}, reads throw
 * {@link DecoderException}; reading past the end throws netty's IndexOutOfBoundsException.
 */
public class RegistryFriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    /**
     * The game's RegistryFriendlyByteBuf extends FriendlyByteBuf, which is itself a netty ByteBuf,
     * and its constructor also takes a RegistryAccess; this stub only wraps the buffer and has no
     * registry access.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** A fresh heap buffer. */
    public RegistryFriendlyByteBuf() {
        this(Unpooled.buffer());
    }

    /** The backing netty buffer. */
    public ByteBuf source() {
        return source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean release() {
        return source.release();
    }

    // --- VarInt / VarLong

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new DecoderException("VarInt too big");
            }
            byte b = source.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
    }

    public RegistryFriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long result = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new DecoderException("VarLong too big");
            }
            byte b = source.readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
    }

    // --- fixed-size primitives

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public RegistryFriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public RegistryFriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public RegistryFriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    // --- UUID, enum

    public RegistryFriendlyByteBuf writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public RegistryFriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // An ordinal out of range gives a DecoderException here, whereas the game's readEnum
        // indexes the constants array directly and throws an ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Invalid ordinal " + ordinal + " for enum " + type.getSimpleName());
        }
        return values[ordinal];
    }

    // --- strings

    public RegistryFriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, DEFAULT_MAX_STRING_LENGTH);
    }

    /** Writes at most {@code maxLength} characters (and at most 3 bytes per character). */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxUtfBytes(maxLength)) {
            throw new EncoderException("String too big (was " + bytes.length
                    + " bytes encoded, max " + maxUtfBytes(maxLength) + ")");
        }
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    /** Reads a string, rejecting one longer than {@code maxLength} characters. */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        long maxBytes = maxUtfBytes(maxLength);
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > source.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + length
                    + ", but got " + source.readableBytes());
        }
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private static long maxUtfBytes(int maxLength) {
        return (long) maxLength * 3L;
    }

    // --- byte arrays

    public RegistryFriendlyByteBuf writeByteArray(byte[] value) {
        writeVarInt(value.length);
        source.writeBytes(value);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    /** Reads a length-prefixed byte array, rejecting one longer than {@code maxLength}. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // Here a negative length or one past the readable bytes gives a DecoderException; the
        // game's version checks only the upper limit, so it fails with the array or netty buffer
        // exception instead.
        if (length < 0 || length > maxLength) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        if (length > source.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + length
                    + ", but got " + source.readableBytes());
        }
        byte[] value = new byte[length];
        source.readBytes(value);
        return value;
    }

    /** Thrown when a value cannot be written (for example a string over its limit). */
    public static class EncoderException extends RuntimeException {
        /**
         * The game throws netty's io.netty.handler.codec EncoderException and DecoderException,
         * but this stub uses its own nested classes, so a catch of the netty types does not catch
         * these.
         */
        public EncoderException(String message) {
            super(message);
        }
    }

    /** Thrown when the bytes read are malformed or over a limit. */
    public static class DecoderException extends RuntimeException {
        public DecoderException(String message) {
            super(message);
        }
    }
}
