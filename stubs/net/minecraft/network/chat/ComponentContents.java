// Stand-in for the host API (Minecraft's component contents): the own text of a component, before its siblings.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public sealed interface ComponentContents {
    Empty EMPTY = new Empty();

    /** The plain text of these contents (translated for translatable contents). */
    String getText();

    record Empty() implements ComponentContents {
        @Override
        public String getText() {
            return "";
        }
    }

    record Literal(String text) implements ComponentContents {
        public Literal {
            Objects.requireNonNull(text, "text");
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /** A language key with an optional fallback and format arguments (Components or plain values). */
    record Translatable(String key, String fallback, Object[] args) implements ComponentContents {
        public Translatable {
            Objects.requireNonNull(key, "key");
            args = args == null ? new Object[0] : args.clone();
        }

        @Override
        public Object[] args() {
            return args.clone();
        }

        /** The language entry if loaded, else the fallback, else the key itself (args are not applied then). */
        @Override
        public String getText() {
            String pattern = Translations.get(key);
            if (pattern == null) {
                pattern = fallback;
            }
            return pattern == null ? key : Translations.format(pattern, args);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Translatable t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                    && Arrays.equals(args, t.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, fallback, Arrays.hashCode(args));
        }

        @Override
        public String toString() {
            return "Translatable[key=" + key + ", fallback=" + fallback + ", args=" + Arrays.toString(args) + "]";
        }
    }
}
