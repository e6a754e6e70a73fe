package net.minecraft.nbt;

/**
 * Stand-in for the game's NBT size limit. Only the unlimited one is used, so it limits nothing.
 */
public class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
