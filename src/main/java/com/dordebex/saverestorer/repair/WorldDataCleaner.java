/*
 * Scans a world directory for .dat, .nbt and .json files outside skipped folders such as region or
 * datapacks, and rewrites each file whose content references resource ids from namespaces that are
 * not loaded. clean gathers and sorts the candidates, then sends each file to the NBT path or the
 * JSON path. The NBT path reads with a GZIP fallback, lets NbtWalker clean the tag and writes it
 * back in the same compression. The JSON path parses the file, recursively removes keys, strings
 * and objects that carry invalid ids, and serializes the result. Removals and changed files are
 * tallied in the shared CleanupContext, and a stop request from RepairManager is checked before
 * each file.
 */
package com.dordebex.saverestorer.repair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.ResourceIdUtil;
import com.dordebex.saverestorer.util.NbtWalker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

// WorldDataCleaner 负责清理世界目录下的通用 NBT/JSON 数据文件，识别并移除无效的物品、方块、实体、效果等资源
public class WorldDataCleaner {
    /**
     * A default Gson writes compact JSON, so rewritten files lose their original indentation.
     */
    private static final Gson GSON = new Gson();
    // 跳过的子目录（不处理区块、实体、POI、数据包、快照等）
    private static final Set<String> SKIPPED_DIRS = Set.of("region", "entities", "poi", "datapacks", ".litesnap", "backups");

    // 主入口：遍历世界目录下所有候选 .dat/.nbt/.json 文件，逐个清理无效资源引用并回写
    public void clean(File worldDir, CleanupContext ctx, BiConsumer<Integer, String> progressUpdate) {
        // 一次性收集所有候选文件，作为进度总数
        List<Path> candidates = collectCandidateFiles(worldDir.toPath());
        // Sorting by path string fixes the processing and progress order, since Files.walk order
        // depends on the file system.
        candidates.sort(Comparator.comparing(Path::toString));
        int total = candidates.size();
        // With no candidates no progress callback is made at all, and the percentage division
        // below never divides by zero.
        if (total == 0) return;

        int processed = 0;
        for (Path file : candidates) {
            // 外部请求停止时立即退出
            if (RepairManager.isStopRequested()) return;
            // Counted before the work so the reported percentage includes the current file; for
            // example, the 3rd of 8 files reports (int)(3.0 / 8 * 100) = 37.
            processed++;
            // Both sides are made absolute and normalized before relativizing, so the display name
            // is a world-relative path like "data/raids.dat" however worldDir was given.
            String name = worldDir.toPath().toAbsolutePath().normalize()
                    .relativize(file.toAbsolutePath().normalize()).toString();
            // Any exception, including malformed JSON or a failed write, is logged and the loop
            // moves on, so one bad file does not end the run and progress still advances.
            try {
                if (isNbtFile(file)) {
                    cleanNbtFile(file, name, ctx);
                } else if (isJsonFile(file)) {
                    cleanJsonFile(file, name, ctx);
                }
            } catch (Exception e) {
                DebugLogger.logWarning("Failed to clean save data file " + name + ": " + e.getMessage());
            }
            progressUpdate.accept((int)((double)processed / total * 100), name);
        }
    }

    // 收集需要处理的候选文件（非 region/entities/poi 等目录下的 .dat/.nbt/.json 文件）
    private List<Path> collectCandidateFiles(Path root) {
        List<Path> files = new ArrayList<>();
        Path normalized = root.toAbsolutePath().normalize();
        // The walk stream holds open directory handles, hence try-with-resources. An
        // UncheckedIOException thrown mid-walk is caught here, and the files added before it are
        // still returned.
        try (Stream<Path> stream = Files.walk(normalized)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> !shouldSkipPath(normalized, path))
                    .filter(path -> isNbtFile(path) || isJsonFile(path))
                    .forEach(files::add);
        } catch (IOException | UncheckedIOException e) {
            DebugLogger.logWarning("Failed to collect save data files: " + e.getMessage());
        }
        return files;
    }

    // 判断路径是否应跳过：相对路径中任一组件命中 SKIPPED_DIRS 即跳过
    private boolean shouldSkipPath(Path root, Path file) {
        // Every component, including the file name, is compared in lower case; e.g.
        // "DIM-1/Entities/x.dat" yields "dim-1", then "entities", which matches and skips the
        // file.
        Path relative = root.relativize(file.toAbsolutePath().normalize());
        for (Path part : relative) {
            String component = part.toString().toLowerCase(Locale.ROOT);
            if (SKIPPED_DIRS.contains(component)) return true;
        }
        return false;
    }

    // 判断是否为 NBT 类文件（.dat / .nbt 后缀）
    private boolean isNbtFile(Path file) {
        // The suffix test ignores case, so "LEVEL.DAT" is also treated as NBT.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".dat") || name.endsWith(".nbt");
    }

    // 判断是否为 JSON 文件
    private boolean isJsonFile(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }

    // 清理单个 NBT 文件：读取 → 遍历清理 → 如有修改则写回
    private void cleanNbtFile(Path file, String displayName, CleanupContext ctx) throws IOException {
        NbtReadResult read = readNbt(file);
        // Null means neither the GZIP read nor the plain read succeeded; such a file is left
        // untouched and not counted.
        if (read == null) return;
        CompoundTag nbt = read.tag;

        // 遍历并清理其中的无效资源引用
        if (NbtWalker.scanAndCleanAll(nbt, "WorldData:" + displayName, ctx)) {
            // The file is written only when the walker reports a change, so unchanged files are
            // never rewritten.
            writeNbt(file, read);
            // This counts changed files, not scanned ones.
            ctx.dataFilesProcessed.incrementAndGet();
            DebugLogger.logInfo("Cleaned NBT save data: " + displayName);
        }
    }

    // 读取 NBT：先尝试 GZIP 压缩格式，失败则回退到无压缩.dat
    private NbtReadResult readNbt(Path file) {
        try {
            // Non-GZIP input makes this throw an IOException, which falls through to the plain
            // read. unlimitedHeap removes the size limit on the tag being read.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return new NbtReadResult(tag, true);
        } catch (IOException ignored) {
            // 回退到无压缩读取
        }

        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file.toFile())))) {
            CompoundTag tag = NbtIo.read(input, NbtAccounter.unlimitedHeap());
            // The false flag records that the file was uncompressed, so writeNbt keeps that
            // format.
            return new NbtReadResult(tag, false);
        } catch (IOException e) {
            return null;
        }
    }

    // 将 NBT 写回文件，保持与读取时相同的压缩格式（压缩/无压缩）
    private void writeNbt(Path file, NbtReadResult read) throws IOException {
        CompoundTag tag = read.tag;
        // The flag set at read time chooses the encoding, so a GZIP file stays GZIP and a plain
        // .dat stays plain.
        if (read.compressed) {
            NbtIo.writeCompressed(tag, file);
            return;
        }

        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file.toFile())))) {
            NbtIo.write(tag, output);
        }
    }

    // 清理单个 JSON 文件：解析 → 递归清理 → 如有修改则写回
    private void cleanJsonFile(Path file, String displayName, CleanupContext ctx) throws IOException {
        JsonElement root;
        // UTF-8 is set on both the read and the write so the result does not depend on the
        // platform charset.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        }
        // Gson parses an empty file to JsonNull, so such files are skipped.
        if (root == null || root.isJsonNull()) return;
        // The root path is empty, so top-level removals are logged as ".key". A top-level
        // primitive yields false and is never rewritten.
        if (cleanJsonElement(root, "", ctx)) {
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            ctx.dataFilesProcessed.incrementAndGet();
            DebugLogger.logInfo("Cleaned JSON save data: " + displayName);
        }
    }

    // 递归处理 JSON 元素：按对象/数组类型分发，其他类型不处理直接返回 false
    private boolean cleanJsonElement(JsonElement element, String path, CleanupContext ctx) {
        if (element == null || element.isJsonNull()) return false;
        if (element.isJsonObject()) return cleanJsonObject(element.getAsJsonObject(), path, ctx);
        if (element.isJsonArray()) return cleanJsonArray(element.getAsJsonArray(), path, ctx);
        // Strings and numbers are judged only by their parent object or array, never on their own.
        return false;
    }

    // 清理 JSON 对象中的无效字段：移除非法 resource id 键、非法字符串值和 id/type 非法的对象
    private boolean cleanJsonObject(JsonObject obj, String path, CleanupContext ctx) {
        boolean changed = false;
        // Keys are collected and removed after the loop because removing from obj while iterating
        // keySet would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String key : obj.keySet()) {
            JsonElement child = obj.get(key);
            // For example, the key "item" gives ITEM and "Block_Entity" gives BLOCK_ENTITY_TYPE.
            // The result decides which counter a removal increments.
            Registry<?> registry = ResourceIdUtil.inferRegistryForKey(key);

            // 先检查 key 本身是否是一个非法的 ResourceLocation
            if (ResourceIdUtil.isInvalidResourceId(key, null, ctx)) {
                toRemove.add(key);
                ResourceIdUtil.countRemoval(null, ctx);
                continue;
            }

            if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString()) {
                // Only id-bearing keys are tested. For example, {"item": "gone:sword"} with "gone"
                // not loaded is removed and increments both itemsRemoved and dataValuesRemoved.
                if (shouldRemoveJsonString(key, child.getAsString(), registry, ctx)) {
                    toRemove.add(key);
                    ResourceIdUtil.countRemoval(registry, ctx);
                    continue;
                }
            } else if (child.isJsonObject() && shouldRemoveJsonObject(key, child.getAsJsonObject(), registry, ctx)) {
                toRemove.add(key);
                ResourceIdUtil.countRemoval(registry, ctx);
                continue;
            }

            // The child's path is only this key, not the full dotted chain, so nested log lines
            // show just the immediate parent key.
            if (cleanJsonElement(child, key, ctx)) {
                changed = true;
            }
        }
        for (String key : toRemove) {
            obj.remove(key);
            changed = true;
            DebugLogger.logWarning("Removed invalid JSON entry: " + path + "." + key);
        }
        return changed;
    }

    // 清理 JSON 数组中的无效条目（从后往前遍历以安全删除）
    private boolean cleanJsonArray(JsonArray array, String path, CleanupContext ctx) {
        boolean changed = false;
        // Walking from the last index down means removing element i never shifts the indices still
        // to be visited.
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement child = array.get(i);
            // Array elements have no key of their own, so the enclosing key decides the registry
            // and whether strings are id-bearing. For example, under "items" the strings are kept
            // because "items" is not id-bearing, but objects with an invalid "id" are removed and
            // counted as items.
            Registry<?> registry = ResourceIdUtil.inferRegistryForKey(path);
            if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString()) {
                if (shouldRemoveJsonString(path, child.getAsString(), registry, ctx)) {
                    array.remove(i);
                    ResourceIdUtil.countRemoval(registry, ctx);
                    changed = true;
                    continue;
                }
            } else if (child.isJsonObject() && shouldRemoveJsonObject(path, child.getAsJsonObject(), registry, ctx)) {
                array.remove(i);
                ResourceIdUtil.countRemoval(registry, ctx);
                changed = true;
                continue;
            }
            if (cleanJsonElement(child, path, ctx)) {
                changed = true;
            }
        }
        return changed;
    }

    // 判断 JSON 对象是否应被移除：检查其 id / type 字段是否为非法的 ResourceLocation
    private boolean shouldRemoveJsonObject(String key, JsonObject obj, Registry<?> inherited, CleanupContext ctx) {
        // Only string-valued id and type fields are checked: id first, then type. Either one being
        // invalid is enough. A registry matters only when the namespace is not loaded; an id from
        // an unloaded namespace that the registry still contains is kept.
        if (obj.has("id") && obj.get("id").isJsonPrimitive() && obj.get("id").getAsJsonPrimitive().isString()) {
            Registry<?> registry = inherited != null ? inherited : ResourceIdUtil.inferRegistryForKey(key);
            if (ResourceIdUtil.isInvalidResourceId(obj.get("id").getAsString(), registry, ctx)) return true;
        }
        if (obj.has("type") && obj.get("type").isJsonPrimitive() && obj.get("type").getAsJsonPrimitive().isString()) {
            Registry<?> registry = inherited != null ? inherited : ResourceIdUtil.inferRegistryForKey(key);
            if (ResourceIdUtil.isInvalidResourceId(obj.get("type").getAsString(), registry, ctx)) return true;
        }
        return false;
    }

    // 判断 JSON 字符串值是否应被移除：仅当 key 是 id-bearing 字段且值为非法 ResourceLocation 时移除
    private boolean shouldRemoveJsonString(String key, String value, Registry<?> inherited, CleanupContext ctx) {
        // The key gates the check; the same "gone:x" value is kept under "description" but removed
        // under "item".
        if (!ResourceIdUtil.isIdBearingKey(key)) return false;
        return ResourceIdUtil.isInvalidResourceId(value, inherited, ctx);
    }

    // NBT 读取结果：携带 CompoundTag 和压缩格式标记，便于回写时保持原格式
    private record NbtReadResult(CompoundTag tag, boolean compressed) {}
}
