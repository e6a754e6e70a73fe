package net.minecraft.nbt;

/**
 * Stand-in for the game's NBT string tag.
 */
public class StringTag implements Tag {
    private final String value;

    StringTag(String value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public String getAsString() {
        return value;
    }
}
