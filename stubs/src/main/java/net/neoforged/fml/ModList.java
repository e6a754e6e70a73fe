package net.neoforged.fml;

import java.util.List;

/**
 * Stand-in for the mod loader's list of installed mods, which the host fills.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private List<ModContainer> mods = List.of();

    public static ModList get() {
        return INSTANCE;
    }

    public List<ModContainer> getMods() {
        return mods;
    }

    public void setMods(List<ModContainer> mods) {
        this.mods = List.copyOf(mods);
    }
}
