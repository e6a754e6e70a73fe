package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

/**
 * Part of the NBT stand-in: a tag the mod never looks into (numbers, arrays), kept as read so that
 * it is written back unchanged.
 */
record OpaqueTag(BinaryTag value) implements Tag {
    @Override
    public byte getId() {
        return value.type().id();
    }

    @Override
    public String getAsString() {
        return value.toString();
    }
}
