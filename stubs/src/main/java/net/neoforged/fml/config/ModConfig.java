package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Stand-in for the mod loader's handle of one registered config.
 */
public class ModConfig {
    public enum Type {
        COMMON
    }

    private final ModConfigSpec spec;

    public ModConfig(ModConfigSpec spec) {
        this.spec = spec;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }
}
