// Stand-in for the host API (Minecraft's FormattedCharSequence): one rendered line of text (a marker
// type here; Font makes the instances and reads their text).
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {
        @Override
        public String toString() {
            return "";
        }
    };
}
