// Stand-in for the host API (Minecraft's Identifier): a validated "namespace:path" value.
package net.minecraft.resources;

import java.util.Objects;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Throws IllegalArgumentException when either part has characters outside the allowed sets. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (namespace == null || namespace.isEmpty() || !validNamespace(namespace)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of identifier: " + namespace + ":" + path);
        }
        if (path == null || !validPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or "path" for the minecraft namespace; throws on bad input. */
    public static Identifier parse(String text) {
        if (text == null) throw new IllegalArgumentException("Null identifier");
        int colon = text.indexOf(':');
        if (colon < 0) return fromNamespaceAndPath(DEFAULT_NAMESPACE, text);
        String namespace = colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        return fromNamespaceAndPath(namespace, text.substring(colon + 1));
    }

    /** Like parse, but null on bad input. */
    public static Identifier tryParse(String text) {
        // Only IllegalArgumentException is thrown and caught here; the game throws its own runtime
        // identifier exception from parse and catches that in tryParse.
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean validNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    public static boolean validPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public Identifier withPath(String newPath) {
        return fromNamespaceAndPath(namespace, newPath);
    }

    public Identifier withPrefix(String prefix) {
        return withPath(prefix + path);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public int compareTo(Identifier other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
