// Stand-in for the host API (Minecraft's InteractionResult): outcome of using an item or a block.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = Kind.SUCCESS;
    InteractionResult CONSUME = Kind.CONSUME;
    InteractionResult FAIL = Kind.FAIL;
    InteractionResult PASS = Kind.PASS;

    /** True when the interaction did something (SUCCESS or CONSUME). */
    default boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    enum Kind implements InteractionResult {
        SUCCESS, CONSUME, FAIL, PASS
    }
}
