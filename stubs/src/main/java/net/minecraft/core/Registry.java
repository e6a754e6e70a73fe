package net.minecraft.core;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for one of the game's registries: the set of ids registered in it.
 */
public class Registry<T> {
    private final Set<ResourceLocation> keys;

    public Registry(String... ids) {
        this.keys = Arrays.stream(ids).map(ResourceLocation::tryParse).collect(Collectors.toSet());
    }

    public boolean containsKey(ResourceLocation id) {
        return keys.contains(id);
    }
}
