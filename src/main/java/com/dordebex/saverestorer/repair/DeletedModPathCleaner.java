/*
 * Deletes world files and folders owned by namespaces that ResourceIdUtil.isInvalidNamespace
 * reports as invalid. clean runs four passes in a fixed order over one normalized world path:
 * namespace folders under dimensions, entries in the world root, entries of every folder named
 * data, and files in serverconfig. Each pass maps a name to a namespace, skips protected names,
 * checks RepairManager.isStopRequested per entry and removes matches through deleteRecursively.
 * Successes bump ctx.dimensionsDeleted or ctx.filesDeleted, and I/O errors are logged per pass.
 */
package com.dordebex.saverestorer.repair;

import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.ResourceIdUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class DeletedModPathCleaner {
    /**
     * Names such as "r.-3.12.mca" match after lowercasing and are skipped in data folders;
     * "r.1.mca" has only one coordinate and doesn't match.
     */
    private static final Pattern REGION_COORDINATE_FILE =
            Pattern.compile("r\\.-?\\d+\\.-?\\d+\\.(mca|mcr|nbt)");
    /**
     * Lowercased exact names the root pass never deletes; isProtectedTopLevel adds hidden entries
     * and level*.dat names on top of these.
     */
    private static final Set<String> PROTECTED_TOP_LEVEL = Set.of(
            "advancements", "data", "datapacks", "dimensions", "entities", "playerdata",
            "poi", "region", "stats", "serverconfig", "generated", "dim-1", "dim1",
            "overworld", "region_tmp", "sublevels", "session.lock", "icon.png",
            "level.dat", "level.dat_old", "resources.zip", "resources", "resourcepacks",
            "backup", "backups"
    );
    /**
     * Matched against the base name of a data file (extensions stripped): a base name equal to one
     * of these, or starting with one followed by '_', is kept, e.g. "idcounts.dat", "map_0.dat" or
     * "command_storage_minecraft.dat".
     */
    private static final Set<String> PROTECTED_DATA_PREFIXES = Set.of(
            "idcounts", "map", "scoreboard", "raids", "random_sequences", "chunks",
            "command_storage", "villages", "forcedchunks", "datafixer", "raids_end", "raids_nether"
    );

    public void clean(File worldDir, CleanupContext ctx) {
        // The path is made absolute and normalized once because deleteRecursively compares each
        // normalized target against it with startsWith; a relative or unnormalized world path
        // would make that check reject every target.
        Path worldPath = worldDir.toPath().toAbsolutePath().normalize();
        cleanInvalidDimensionNamespaces(worldPath, ctx);
        cleanTopLevelSidecars(worldPath, ctx);
        // The data pass walks the tree after the first two passes, so folders they already removed
        // are not walked again.
        cleanSavedDataFiles(worldPath, ctx);
        cleanServerConfigFiles(worldPath, ctx);
    }

    private void cleanInvalidDimensionNamespaces(Path worldPath, CleanupContext ctx) {
        Path dimensionsPath = worldPath.resolve("dimensions");
        if (!Files.isDirectory(dimensionsPath)) return;

        try (Stream<Path> namespaces = Files.list(dimensionsPath)) {
            namespaces.filter(Files::isDirectory).forEach(namespaceDir -> {
                // return inside the forEach lambda only skips the current entry, so after a stop
                // request each remaining entry is skipped in turn rather than the stream ending.
                if (RepairManager.isStopRequested()) return;
                String namespace = namespaceDir.getFileName().toString();
                // The folder name itself is the namespace here, with no extension or prefix
                // handling, and the whole folder is deleted.
                if (!shouldDeleteNamespace(namespace, ctx)) return;
                if (deleteRecursively(worldPath, namespaceDir)) {
                    ctx.dimensionsDeleted.incrementAndGet();
                    DebugLogger.logWarning("移除已卸载 Mod 的维度文件夹: " + namespace);
                }
            });
        } catch (IOException e) {
            DebugLogger.logWarning("扫描 dimensions 文件夹失败: " + e.getMessage());
        }
    }

    private void cleanTopLevelSidecars(Path worldPath, CleanupContext ctx) {
        try (Stream<Path> entries = Files.list(worldPath)) {
            entries.forEach(path -> {
                if (RepairManager.isStopRequested()) return;
                String name = path.getFileName().toString();
                // Protection is checked on the lowercased name while findOwnerNamespace gets the
                // original, so a name with uppercase letters is kept either way.
                String lower = name.toLowerCase(Locale.ROOT);
                if (isProtectedTopLevel(lower)) return;

                // Without prefix matching only the whole base name counts: "somemod.dat" maps to
                // "somemod", while "somemod_extra.dat" maps to "somemod_extra", never to
                // "somemod".
                String namespace = findOwnerNamespace(name, false);
                if (namespace == null || !shouldDeleteNamespace(namespace, ctx)) return;

                if (deleteRecursively(worldPath, path)) {
                    ctx.filesDeleted.incrementAndGet();
                    DebugLogger.logWarning("移除已卸载 Mod 的附属文件: " + name);
                }
            });
        } catch (IOException e) {
            DebugLogger.logWarning("扫描世界根目录文件失败: " + e.getMessage());
        }
    }

    private void cleanSavedDataFiles(Path worldPath, CleanupContext ctx) {
        List<Path> dataDirs = new ArrayList<>();
        collectNamedDirectories(worldPath, "data", dataDirs);
        for (Path dataDir : dataDirs) {
            // This return leaves the method and skips all remaining data folders, while the
            // returns inside the lambda below skip just one file.
            if (RepairManager.isStopRequested()) return;
            try (Stream<Path> files = Files.list(dataDir)) {
                files.forEach(file -> {
                    if (RepairManager.isStopRequested()) return;
                    String name = file.getFileName().toString();
                    if (isCoordinateRegionFile(name)) return;
                    String namespace = findOwnerNamespace(name, true);
                    if (namespace == null) return;
                    String base = stripKnownExtensions(name);
                    // Base names reaching this check are already lowercase, since
                    // findOwnerNamespace returned non-null; e.g. "map_12.dat" has base "map_12"
                    // and is kept through the "map" prefix.
                    if (PROTECTED_DATA_PREFIXES.stream().anyMatch(p -> base.equals(p) || base.startsWith(p + "_"))) return;
                    if (!shouldDeleteNamespace(namespace, ctx)) return;
                    if (deleteRecursively(worldPath, file)) {
                        ctx.filesDeleted.incrementAndGet();
                        DebugLogger.logWarning("移除已卸载 Mod 的 SavedData 数据: " + worldPath.relativize(file));
                    }
                });
            } catch (IOException e) {
                DebugLogger.logWarning("扫描 data 文件夹失败 " + dataDir + ": " + e.getMessage());
            }
        }
    }

    private void cleanServerConfigFiles(Path worldPath, CleanupContext ctx) {
        Path serverConfigPath = worldPath.resolve("serverconfig");
        if (!Files.isDirectory(serverConfigPath)) return;
        try (Stream<Path> files = Files.list(serverConfigPath)) {
            // Only regular files are considered, so subfolders of serverconfig are never removed;
            // prefix matching maps "somemod-server.toml" to "somemod".
            files.filter(Files::isRegularFile).forEach(file -> {
                if (RepairManager.isStopRequested()) return;
                String namespace = findOwnerNamespace(file.getFileName().toString(), true);
                if (namespace == null || !shouldDeleteNamespace(namespace, ctx)) return;
                if (deleteRecursively(worldPath, file)) {
                    ctx.filesDeleted.incrementAndGet();
                    DebugLogger.logWarning("移除已卸载 Mod 的服务器配置: " + file.getFileName());
                }
            });
        } catch (IOException e) {
            DebugLogger.logWarning("扫描 serverconfig 文件夹失败: " + e.getMessage());
        }
    }

    /**
     * Walks the whole tree. An I/O error mid-walk keeps the folders found so far.
     */
    private void collectNamedDirectories(Path root, String name, List<Path> out) {
        // Files.walk also yields the root itself, so a world folder named data is collected too;
        // matching ignores case, so "Data" counts.
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isDirectory)
                    .filter(path -> !shouldSkipPath(root, path))
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().equalsIgnoreCase(name))
                    .forEach(out::add);
        } catch (IOException | UncheckedIOException e) {
            DebugLogger.logWarning("收集 " + name + " 文件夹失败: " + e.getMessage());
        }
    }

    private boolean shouldDeleteNamespace(String namespace, CleanupContext ctx) {
        return ResourceIdUtil.isInvalidNamespace(namespace, ctx);
    }

    private boolean isProtectedTopLevel(String lower) {
        if (PROTECTED_TOP_LEVEL.contains(lower)) return true;
        // && binds tighter than ||, so this keeps names starting with "." and names that both
        // start with "level" and end with ".dat", such as "level_old.dat".
        return lower.startsWith(".") || lower.startsWith("level") && lower.endsWith(".dat");
    }

    private boolean isCoordinateRegionFile(String name) {
        return REGION_COORDINATE_FILE.matcher(name.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * Returns null for any name with uppercase letters, so such files are never deleted. With
     * includePrefix, the namespace is the part before the first '_' or '-' ("keptmod-server.toml"
     * gives "keptmod"), or the whole base name when it has neither; a prefix shorter than two
     * characters gives null. A longer prefix that ends at '_' or '-', or the whole base name, wins
     * when it is a loaded namespace, since mod ids may hold '_' ("kept_mod-server.toml" gives
     * "kept_mod"). Without includePrefix, only the whole base name counts.
     */
    private String findOwnerNamespace(String name, boolean includePrefix) {
        String base = stripKnownExtensions(name);
        String lowerBase = base.toLowerCase(Locale.ROOT);
        if (!base.equals(lowerBase)) return null;

        int separator = includePrefix ? firstSeparator(lowerBase) : -1;
        if (separator < 0) return isValidNamespace(lowerBase) ? lowerBase : null;
        if (separator <= 1) return null;
        // Longer candidates are tried first. For "kept_mod-server" the separator is at 4, so end
        // runs from 15 down to 5: end 15 tests the whole name and end 8 tests "kept_mod", since
        // "-server" starts with a separator; the shortest prefix "kept" is never checked for
        // loading and is returned below whenever it is a valid namespace.
        for (int end = lowerBase.length(); end > separator; end--) {
            String prefix = lowerBase.substring(0, end);
            boolean atSeparator = end == lowerBase.length() || firstSeparator(lowerBase.substring(end)) == 0;
            if (atSeparator && ValidationUtil.isNamespaceLoaded(prefix)) return prefix;
        }
        String namespace = lowerBase.substring(0, separator);
        return isValidNamespace(namespace) ? namespace : null;
    }

    private String stripKnownExtensions(String name) {
        String current = name;
        boolean changed;
        // Stripping repeats until no listed extension is left, matching case-insensitively, and
        // break restarts the scan at the first extension; e.g. "foo.json.txt" becomes "foo.json",
        // then "foo".
        do {
            changed = false;
            for (String extension : List.of(".dat", ".nbt", ".json", ".toml", ".conf",
                    ".txt", ".sqlite", ".db", ".mv", ".trace")) {
                if (current.toLowerCase(Locale.ROOT).endsWith(extension)) {
                    current = current.substring(0, current.length() - extension.length());
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return current;
    }

    private int firstSeparator(String value) {
        int underscore = value.indexOf('_');
        int dash = value.indexOf('-');
        if (underscore < 0) return dash;
        if (dash < 0) return underscore;
        return Math.min(underscore, dash);
    }

    // A namespace is valid if it parses as part of a resource location with a dummy path
    private boolean isValidNamespace(String namespace) {
        return ResourceLocation.tryParse(namespace + ":_") != null;
    }

    private boolean shouldSkipPath(Path root, Path path) {
        Path relative = root.relativize(path);
        // Every component of the path relative to the root is tested, so a data folder anywhere
        // beneath datapacks, .litesnap or backups, such as "backups/old/data", is excluded.
        for (Path part : relative) {
            String name = part.toString().toLowerCase(Locale.ROOT);
            if (name.equals("datapacks") || name.equals(".litesnap") || name.equals("backups")) {
                return true;
            }
        }
        return false;
    }

    private boolean deleteRecursively(Path worldPath, Path target) {
        Path normalized = target.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "world2" does not
        // count as inside "world".
        if (!normalized.startsWith(worldPath)) {
            DebugLogger.logWarning("拒绝删除世界目录之外的路径: " + normalized);
            return false;
        }
        try (Stream<Path> walk = Files.walk(normalized)) {
            // Reverse order puts each child before its parent, because a parent's path sorts
            // before the longer paths it prefixes, so contents are deleted before their folder; a
            // plain file yields only itself.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException e) {
            DebugLogger.logWarning("删除失败 " + normalized + ": " + e.getMessage());
            return false;
        }
    }
}
