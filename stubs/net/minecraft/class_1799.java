/*
 * Stand-in for the game's item stack (intermediary name class_1799). The game is not rebuilt
 * here: this holds only the NBT getter and setter the cache, the example and the tests call.
 */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's item stack, holding an optional NBT compound.
 */
public class class_1799 {
    @Nullable
    private class_2487 tag;

    /**
     * Returns the stack's NBT compound, or {@code null} when it has none.
     */
    @Nullable
    public class_2487 method_7969() {
        return tag;
    }

    /**
     * Sets the stack's NBT compound.
     */
    public void method_7980(@Nullable class_2487 tag) {
        this.tag = tag;
    }
}
