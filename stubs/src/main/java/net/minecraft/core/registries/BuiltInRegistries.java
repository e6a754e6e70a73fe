package net.minecraft.core.registries;

import net.minecraft.core.Registry;

/**
 * Stand-in for the game's built-in registries that the mod names. Only BLOCK holds entries (the
 * two replacement blocks); the game's own ids are valid through the loaded "minecraft" namespace.
 */
public final class BuiltInRegistries {
    public static final Registry<?> BLOCK = new Registry<>("minecraft:air", "minecraft:stone");
    public static final Registry<?> ITEM = new Registry<>();
    public static final Registry<?> ENTITY_TYPE = new Registry<>();
    public static final Registry<?> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<?> MOB_EFFECT = new Registry<>();
    public static final Registry<?> POTION = new Registry<>();
    public static final Registry<?> FLUID = new Registry<>();
    public static final Registry<?> POINT_OF_INTEREST_TYPE = new Registry<>();
    public static final Registry<?> MENU = new Registry<>();
    public static final Registry<?> PARTICLE_TYPE = new Registry<>();
    public static final Registry<?> SOUND_EVENT = new Registry<>();

    private BuiltInRegistries() {}
}
