package net.minecraft.nbt;

/**
 * Stand-in for the game's NBT tag: one node of a mutable NBT tree. Type ids are those of the NBT
 * binary format.
 */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    String getAsString();
}
