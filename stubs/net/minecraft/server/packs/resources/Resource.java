// Stand-in for the host API (Minecraft's Resource): one data file, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    /** Opens the file's bytes. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final String sourceName;
    private final IoSupplier streamSupplier;

    public Resource(String sourceName, IoSupplier streamSupplier) {
        this.sourceName = sourceName;
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    /**
     * Returns the name given to the constructor as it is, where Minecraft's Resource asks its
     * source pack for its id.
     */
    public String sourcePackId() {
        return sourceName;
    }
}
