/*
 * Removes invalid items and effects from each player's .dat file in the playerdata folder. Each
 * file is parsed as compressed NBT, falling back to uncompressed NBT, and a file neither read can
 * parse is skipped. Item lists, the body_armor_item compound and active_effects are pruned, then
 * NbtWalker's two scans run over the whole tag, each step ORing into one modified flag. A modified
 * file is written back compressed, and an exception in one file is logged before moving on to the
 * next.
 */
package com.dordebex.saverestorer.repair;

import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;
import com.dordebex.saverestorer.util.NbtWalker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class PlayerDataCleaner {

    public void clean(File worldDir, CleanupContext ctx) {
        File playerDir = new File(worldDir, "playerdata");
        if (!playerDir.exists()) return;

        File[] files = playerDir.listFiles((dir, name) -> name.endsWith(".dat"));
        DebugLogger.logInfo("开始清理玩家数据，文件数: " + (files == null ? 0 : files.length));
        if (files == null) return;

        for (File file : files) {
            try {
                // Both read helpers swallow IOException and return null, so the two-step fallback
                // never throws from reading.
                CompoundTag nbt = readCompressed(file);
                if (nbt == null) {
                    nbt = readUncompressed(file);
                }

                if (nbt == null) {
                    continue;
                }

                boolean modified = false;

                modified |= cleanItemTag(nbt, "Inventory", ctx);
                modified |= cleanItemTag(nbt, "EnderItems", ctx);

                if (nbt.contains("ArmorItems", Tag.TAG_LIST))
                    modified |= cleanItemTag(nbt, "ArmorItems", ctx);

                if (nbt.contains("HandItems", Tag.TAG_LIST))
                    modified |= cleanItemTag(nbt, "HandItems", ctx);

                if (nbt.contains("body_armor_item", Tag.TAG_COMPOUND)) {
                    CompoundTag armor = nbt.getCompound("body_armor_item");
                    if (isItemInvalid(armor)) {
                        ResourceLocation armorId = ResourceLocation.tryParse(armor.getString("id"));
                        // The armor is removed only when the filter also accepts its id; an
                        // invalid item the filter rejects stays.
                        if (FilterUtil.shouldProcess(armorId, ctx.getFilterMode(), ctx.getFilterList())) {
                            nbt.remove("body_armor_item");
                            modified = true;
                        }
                    }
                }

                if (nbt.contains("active_effects", Tag.TAG_LIST)) {
                    ListTag effects = nbt.getList("active_effects", Tag.TAG_COMPOUND);
                    // Walking from the last index down means removing entry i never shifts entries
                    // not yet visited; with three effects, removing index 2 leaves indices 0 and 1
                    // unchanged.
                    for (int i = effects.size() - 1; i >= 0; i--) {
                        CompoundTag effect = effects.getCompound(i);
                        // Because && binds tighter than ||, the filter check applies only to ids
                        // that parsed; an unparsable id bypasses both the validity and the filter
                        // checks.
                        ResourceLocation effId = ResourceLocation.tryParse(effect.getString("id"));

                        // Effects with an unparsable id are always removed
                        if (effId == null || ValidationUtil.isInvalid(effId, BuiltInRegistries.MOB_EFFECT)
                                && FilterUtil.shouldProcess(effId, ctx.getFilterMode(), ctx.getFilterList())) {
                            effects.remove(i);
                            modified = true;
                        }
                    }
                }

                // Both scans run even after earlier removals and their results are ORed in, so
                // either one alone can trigger the write; the label carries the file name.
                modified |= NbtWalker.scanAndClean(nbt, BuiltInRegistries.ITEM, "PlayerData:" + file.getName(), ctx);
                modified |= NbtWalker.scanAndCleanAll(nbt, "PlayerData:" + file.getName(), ctx);

                if (modified) {
                    // The write always uses compression, so a file first read as uncompressed NBT
                    // is saved compressed.
                    NbtIo.writeCompressed(nbt, file.toPath());
                    DebugLogger.logInfo("成功修复玩家数据: " + file.getName());
                }

            } catch (Exception e) {
                DebugLogger.logWarning("解析玩家数据失败: " + file.getName() + " - " + e.getMessage());
            }
        }
    }

    private CompoundTag readCompressed(File file) {
        try {
            return NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            return null;
        }
    }

    private CompoundTag readUncompressed(File file) {
        try {
            try (DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)))) {
                return NbtIo.read(dis);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private boolean cleanItemTag(CompoundTag root, String key, CleanupContext ctx) {
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        boolean modified = false;
        // Removing from the end keeps the remaining indices valid, and each removed item adds one
        // to ctx.itemsRemoved.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag item = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(item.getString("id"));

            if (isItemInvalid(item)) {
                if (FilterUtil.shouldProcess(id, ctx.getFilterMode(), ctx.getFilterList())) {
                    DebugLogger.logWarning("移除玩家物品栏中的无效物品: " + item.getString("id"));
                    list.remove(i);
                    ctx.itemsRemoved.incrementAndGet();
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * An item is invalid when its id is empty, fails to parse, or is flagged by ValidationUtil
     * against the item registry.
     */
    private boolean isItemInvalid(CompoundTag item) {
        String idStr = item.getString("id");
        if (idStr.isEmpty()) return true;

        ResourceLocation id = ResourceLocation.tryParse(idStr);
        return id == null || ValidationUtil.isInvalid(id, BuiltInRegistries.ITEM);
    }
}
