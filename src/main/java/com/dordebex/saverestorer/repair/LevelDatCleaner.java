/*
 * Strips references to invalid dimensions from a world's level.dat. The compressed NBT is read
 * whole, then two key sets under Data are scanned: the entries in WorldGenSettings.dimensions and
 * the per-dimension entries in ForcedChunks. A key is removed when it parses as a resource
 * location, ValidationUtil.isInvalid flags it and FilterUtil.shouldProcess accepts it. The file is
 * written back only when something was removed, and any exception is logged as a warning without
 * being rethrown.
 */
package com.dordebex.saverestorer.repair;

import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class LevelDatCleaner {

    public void clean(File worldDir, CleanupContext ctx) {
        File levelFile = new File(worldDir, "level.dat");
        if (!levelFile.exists()) return;

        try {
            // unlimitedHeap lifts NBT size accounting, so a large level.dat is read in full.
            CompoundTag root = NbtIo.readCompressed(levelFile.toPath(), NbtAccounter.unlimitedHeap());
            CompoundTag data = root.getCompound("Data");
            boolean modified = false;
            int removedDims = 0;
            int removedForced = 0;

            // The type checks keep getCompound from being reached unless the entry really is a
            // compound; worlds without these tags skip the step.
            if (data.contains("WorldGenSettings", Tag.TAG_COMPOUND)) {
                CompoundTag worldGen = data.getCompound("WorldGenSettings");
                if (worldGen.contains("dimensions", Tag.TAG_COMPOUND)) {
                    CompoundTag dimensions = worldGen.getCompound("dimensions");
                    // Keys are collected before removal so the compound's key set isn't modified
                    // while it is being iterated.
                    List<String> toRemove = new ArrayList<>();

                    for (String key : dimensions.getAllKeys()) {
                        ResourceLocation dimId = ResourceLocation.tryParse(key);
                        // Keys that don't parse as resource locations are left in place.
                        if (dimId == null) continue;

                        if (ValidationUtil.isInvalid(dimId, null)) {
                            if (FilterUtil.shouldProcess(dimId, ctx.getFilterMode(), ctx.getFilterList())) {
                                toRemove.add(key);
                            }
                        }
                    }

                    if (!toRemove.isEmpty()) {
                        modified = true;
                        for (String key : toRemove) {
                            dimensions.remove(key);
                            removedDims++;
                            DebugLogger.logWarning("从 level.dat 中移除无效维度引用: " + key);
                        }
                    }
                }
            }

            if (data.contains("ForcedChunks", Tag.TAG_COMPOUND)) {
                CompoundTag forcedChunks = data.getCompound("ForcedChunks");
                List<String> toRemoveForced = new ArrayList<>();

                for (String dimKey : forcedChunks.getAllKeys()) {
                    ResourceLocation dimId = ResourceLocation.tryParse(dimKey);
                    if (dimId == null) continue;

                    if (ValidationUtil.isInvalid(dimId, null)) {
                        if (FilterUtil.shouldProcess(dimId, ctx.getFilterMode(), ctx.getFilterList())) {
                            toRemoveForced.add(dimKey);
                        }
                    }
                }

                if (!toRemoveForced.isEmpty()) {
                    modified = true;
                    for (String key : toRemoveForced) {
                        forcedChunks.remove(key);
                        removedForced++;
                        DebugLogger.logWarning("从 level.dat 中移除无效强制加载区块维度: " + key);
                    }
                }
            }

            // Both edits go to the same root compound, so a single write saves them together.
            if (modified) {
                NbtIo.writeCompressed(root, levelFile.toPath());
            }

            // The summary is logged after every successful read, with zero counts when nothing
            // changed; these counts stay local and are not added to the context.
            DebugLogger.logInfo(String.format(
                    "level.dat 清理完成：移除 %d 个无效维度引用，%d 个无效强制加载区块维度。",
                    removedDims, removedForced));

        } catch (Exception e) {
            DebugLogger.logWarning("清理 level.dat 时发生错误: " + e.getMessage());
        }
    }
}
