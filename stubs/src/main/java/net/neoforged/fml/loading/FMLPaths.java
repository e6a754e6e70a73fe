package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Stand-in for the mod loader's folders, below the game directory that the host sets.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
