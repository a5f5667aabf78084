// Stand-in for the host API (Brigadier's ArgumentType): reads one argument value from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Only parse here; Brigadier's interface also has default listSuggestions and getExamples
     * methods.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
