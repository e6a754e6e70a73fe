/*
 * Removes NBT entries whose resource IDs fail validation, walking compounds and lists recursively
 * and reporting whether anything changed. scanAndClean checks every string against one
 * caller-supplied registry, while scanAndCleanAll picks a registry for each field or compound from
 * its key name or its "id" and "type" fields. Both paths defer compound key removals until after
 * the key loop. They walk lists from the end so removals do not shift elements still to be
 * visited. Each removal is counted through ResourceIdUtil.countRemoval on the shared
 * CleanupContext.
 */
package com.dordebex.saverestorer.util;

import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ResourceIdUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * NBT 树遍历器
 * 分层递归遍历 NBT 树，清理无效的资源 ID
 */
public class NbtWalker {

    /**
     * 分层递归遍历 NBT 树，按给定注册表清理无效条目
     */
    public static boolean scanAndClean(CompoundTag tag, Registry<?> registry, String contextLabel, CleanupContext context) {
        // A null tag is treated as unchanged, so callers can pass optional sub-tags directly.
        if (tag == null) return false;
        boolean modified = false;
        // Keys are collected here and removed after the loop because removing while iterating the
        // live key set would break the iteration.
        List<String> keysToRemove = new ArrayList<>();

        for (String key : tag.getAllKeys()) {
            Tag child = tag.get(key);

            if (child instanceof CompoundTag compound) {
                if (scanAndClean(compound, registry, contextLabel, context)) modified = true;
            } else if (child instanceof ListTag list) {
                // Walks backwards so that removing index i leaves the indices of unvisited
                // elements unchanged; with size 3 the order is 2, 1, 0.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Tag element = list.get(i);
                    if (element instanceof CompoundTag elementCompound) {
                        // A list compound whose own "id" is invalid is dropped whole; only if it
                        // survives are its children scanned.
                        if (isInvalidRegistryEntry(elementCompound, registry, context)) {
                            list.remove(i);
                            ResourceIdUtil.countRemoval(registry, context);
                            modified = true;
                        } else if (scanAndClean(elementCompound, registry, contextLabel, context)) {
                            modified = true;
                        }
                    } else if (element instanceof StringTag str) {
                        if (isInvalidId(str.getAsString(), registry, context)) {
                            list.remove(i);
                            ResourceIdUtil.countRemoval(registry, context);
                            modified = true;
                        }
                    }
                }
            } else if (child instanceof StringTag str) {
                if (isInvalidId(str.getAsString(), registry, context)) {
                    keysToRemove.add(key);
                }
            }
        }

        for (String key : keysToRemove) {
            // Logged before the removal on the next line because the value is read from the tag
            // and is gone afterwards.
            DebugLogger.logWarning("[" + contextLabel + "] 移除无效的 NBT 字段: " + key + " = " + tag.get(key).getAsString());
            tag.remove(key);
            // Unlike list elements, string fields are counted here at removal time rather than
            // when they are detected.
            ResourceIdUtil.countRemoval(registry, context);
            modified = true;
        }

        return modified;
    }

    /**
     * 防御性全树扫描：不使用已知 registry 上下文，按 key 名推断注册表并清理。
     */
    public static boolean scanAndCleanAll(CompoundTag tag, String contextLabel, CleanupContext context) {
        if (tag == null) return false;
        // The empty container key makes top-level fields log by their bare key name.
        return scanCompoundAll(tag, "", contextLabel, context);
    }

    private static boolean scanCompoundAll(CompoundTag tag, String containerKey, String contextLabel, CleanupContext context) {
        boolean modified = false;
        List<String> keysToRemove = new ArrayList<>();

        // Iterates a copy of the key set so the walk does not depend on the live key view while
        // the tag is modified.
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            Tag child = tag.get(key);
            // A key that is itself an invalid resource ID is removed with its value, however the
            // value is typed, and its children are not visited.
            if (ResourceIdUtil.isInvalidResourceId(key, null, context)) {
                keysToRemove.add(key);
                // Removals are counted when detected, so the later loop only logs and removes.
                ResourceIdUtil.countRemoval(null, context);
                continue;
            }

            if (child instanceof CompoundTag compound) {
                // The registry is inferred from this compound's key and contents, not inherited
                // from the parent.
                Registry<?> registry = registryForWholeCompound(key, compound);
                if (shouldRemoveCompound(key, compound, registry, context)) {
                    keysToRemove.add(key);
                    ResourceIdUtil.countRemoval(registry, context);
                } else if (scanCompoundAll(compound, key, contextLabel, context)) {
                    modified = true;
                }
            } else if (child instanceof ListTag list) {
                // The list's key is passed down so string elements and compound elements can infer
                // a registry from it.
                if (cleanListAll(list, key, contextLabel, context)) {
                    modified = true;
                }
            } else if (child instanceof StringTag str) {
                Registry<?> registry = ResourceIdUtil.inferRegistryForKey(key);
                if (ResourceIdUtil.isInvalidResourceId(str.getAsString(), registry, context)) {
                    keysToRemove.add(key);
                    ResourceIdUtil.countRemoval(registry, context);
                }
            }
        }

        for (String key : keysToRemove) {
            DebugLogger.logWarning("[" + contextLabel + "] 移除无效的 NBT 字段: " +
                (containerKey.isEmpty() ? key : containerKey + "." + key));
            tag.remove(key);
            modified = true;
        }

        return modified;
    }

    /**
     * Mirrors the compound walk for list elements, walking from the end so removals keep the
     * remaining indices valid.
     */
    private static boolean cleanListAll(ListTag list, String listKey, String contextLabel, CleanupContext context) {
        boolean modified = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            Tag element = list.get(i);
            if (element instanceof CompoundTag compound) {
                Registry<?> registry = registryForWholeCompound(listKey, compound);
                if (shouldRemoveCompound(listKey, compound, registry, context)) {
                    list.remove(i);
                    ResourceIdUtil.countRemoval(registry, context);
                    modified = true;
                } else if (scanCompoundAll(compound, listKey, contextLabel, context)) {
                    modified = true;
                }
            } else if (element instanceof StringTag str) {
                // Every string element uses the registry inferred from the list key, because
                // elements have no key of their own.
                Registry<?> registry = ResourceIdUtil.inferRegistryForKey(listKey);
                if (ResourceIdUtil.isInvalidResourceId(str.getAsString(), registry, context)) {
                    list.remove(i);
                    ResourceIdUtil.countRemoval(registry, context);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Tries the container key and compound first, then falls back to the registry mapped to the
     * "type" key when a string "type" field exists; returns null when neither applies.
     */
    private static Registry<?> registryForWholeCompound(String containerKey, CompoundTag compound) {
        Registry<?> registry = ResourceIdUtil.inferRegistryForCompoundId(containerKey, compound);
        if (registry != null) return registry;
        if (compound.contains("type", Tag.TAG_STRING)) {
            return ResourceIdUtil.inferRegistryForKey("type");
        }
        return null;
    }

    /**
     * Returns true if either a string "id" or a string "type" field is invalid; "id" is checked
     * first, and each uses its own inference when no registry was passed.
     */
    private static boolean shouldRemoveCompound(String containerKey, CompoundTag compound, Registry<?> registry, CleanupContext context) {
        if (compound.contains("id", Tag.TAG_STRING)) {
            Registry<?> idRegistry = registry != null ? registry : ResourceIdUtil.inferRegistryForCompoundId(containerKey, compound);
            if (ResourceIdUtil.isInvalidResourceId(compound.getString("id"), idRegistry, context)) {
                return true;
            }
        }

        if (compound.contains("type", Tag.TAG_STRING)) {
            Registry<?> typeRegistry = registry != null ? registry : ResourceIdUtil.inferRegistryForKey(containerKey);
            if (ResourceIdUtil.isInvalidResourceId(compound.getString("type"), typeRegistry, context)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查 CompoundTag 是否为无效的注册表条目（有 "id" 字段的注册表对象）
     * 在注册表内的对象必须检查其 "id" 字段是否有效
     */
    private static boolean isInvalidRegistryEntry(CompoundTag compound, Registry<?> registry, CleanupContext ctx) {
        if (compound.contains("id", Tag.TAG_STRING)) {
            String idStr = compound.getString("id");
            // An id that does not parse gives null and is kept, so only parseable but invalid IDs
            // are removed here.
            ResourceLocation rl = ResourceIdUtil.parseResourceId(idStr);
            if (rl != null && ValidationUtil.isInvalid(rl, registry)) {
                // Even an invalid ID is only removed when the context's filter mode and list allow
                // it to be processed.
                if (FilterUtil.shouldProcess(rl, ctx.getFilterMode(), ctx.getFilterList())) {
                    DebugLogger.logWarning("移除无效注册表条目: " + idStr);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查字符串值是否为无效的资源 ID
     */
    private static boolean isInvalidId(String value, Registry<?> registry, CleanupContext ctx) {
        // Wraps the shared check so the registry-bound walk reads the same for list elements and
        // fields.
        return ResourceIdUtil.isInvalidResourceId(value, registry, ctx);
    }
}
