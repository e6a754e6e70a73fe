/*
 * Decides whether strings and keys found in save data are resource ids that should be removed, and
 * which registry they belong to. parseResourceId screens out text that only looks like an id.
 * isInvalidResourceId joins that with ValidationUtil's namespace and registry test and
 * FilterUtil's filter mode. The infer methods map field names, and for compounds their contents,
 * to built-in registries, and countRemoval turns a registry into the matching CleanupContext
 * counters. Key matching goes through normalizeKey, so case and the separators _, - and . don't
 * matter.
 */
package com.dordebex.saverestorer.repair.context;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

// ResourceIdUtil 资源 ID 解析工具：判断字符串是否为有效的 ResourceLocation、推断其所在注册表、区分字段类型等
public final class ResourceIdUtil {
    private ResourceIdUtil() {}

    // 尝试将字符串解析为 ResourceLocation，过滤明显不是 id 的格式（含空白、花括号、方括号、引号、反斜杠等）
    public static ResourceLocation parseResourceId(String value) {
        if (value == null) return null;
        String candidate = value.trim();
        // "#minecraft:logs" is checked as minecraft:logs, so tag references are judged by their
        // namespace like plain ids.
        if (candidate.startsWith("#")) candidate = candidate.substring(1);// 移除标签前缀 #
        // A colon is required, so bare "stone" never counts as an id. The "://" test keeps URLs
        // out.
        if (!candidate.contains(":") || candidate.contains("://")) return null;
        // 逐字符检查是否含有非法字符
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (Character.isWhitespace(c) || c == '{' || c == '}' || c == '"' || c == '\\' || c == '[' || c == ']') {
                return null;
            }
        }
        // tryParse returns null for characters a ResourceLocation forbids, such as the uppercase
        // in "Mod:Item".
        return ResourceLocation.tryParse(candidate);
    }

    // 判断字符串是否为"应该被清理（视为无效）"的 ResourceLocation
    // 要求：能解析成功 + 命名空间未加载且在注册表中不存在 + 通过 CleanupContext 过滤
    public static boolean isInvalidResourceId(String value, Registry<?> registry, CleanupContext ctx) {
        ResourceLocation id = parseResourceId(value);
        if (id == null) return false;
        // ValidationUtil reports invalid only when the namespace is not loaded and the given
        // registry, if any, lacks the id.
        if (!ValidationUtil.isInvalid(id, registry)) return false;
        // A null ctx skips filtering. With whitelist {"gone"}, "gone:x" is removed while "other:y"
        // is kept even if "other" is not loaded.
        return ctx == null || FilterUtil.shouldProcess(id, ctx.getFilterMode(), ctx.getFilterList());
    }

    // 判断命名空间字符串是否无效（未安装模组的命名空间）
    public static boolean isInvalidNamespace(String namespace, CleanupContext ctx) {
        if (!ValidationUtil.isNamespaceInvalid(namespace)) return false;
        // The probe "ns:_" turns a bare namespace into a ResourceLocation so it can pass through
        // the same filter. A namespace that fails to parse returns false.
        ResourceLocation probe = ResourceLocation.tryParse(namespace + ":_");
        return probe != null && (ctx == null || FilterUtil.shouldProcess(probe, ctx.getFilterMode(), ctx.getFilterList()));
    }

    // 判断字段名是否属于"携带 ID 引用"的字段（id/name/type/item 等），决定是否需要做 ID 合法性检查
    public static boolean isIdBearingKey(String key) {
        if (key == null) return false;
        String k = normalizeKey(key);
        // Besides the listed names, any key ending in "id" or "type" or containing "registry",
        // "resource" or "location" counts. So "UUID" and "ItemType" also qualify, and their values
        // are then judged only by whether they parse as namespaced ids.
        return k.equals("id") || k.equals("type") || k.equals("name") || k.equals("item") || k.equals("itemid")
                || k.equals("block") || k.equals("blockid") || k.equals("entity") || k.equals("entityid")
                || k.equals("dimension") || k.equals("biome") || k.equals("recipe") || k.equals("recipeid")
                || k.equals("advancement") || k.equals("stat") || k.equals("effect") || k.equals("potion")
                || k.equals("profession") || k.equals("poi") || k.equals("poitype") || k.equals("loot")
                || k.equals("loottable") || k.endsWith("id") || k.endsWith("type")
                || k.contains("registry") || k.contains("resource") || k.contains("location");
    }

    // 根据 NBT/JSON 字段名推断其所属的注册表，用于后续 ID 合法性验证时传入正确的注册表
    public static Registry<?> inferRegistryForKey(String key) {
        if (key == null) return null;
        String k = normalizeKey(key);
        // 先检查方块实体（需在 entity 之前，因为 "blockentity" 包含 "entity"）
        if (k.contains("blockentity") || k.contains("tileentity")) return BuiltInRegistries.BLOCK_ENTITY_TYPE;
        if (k.contains("entity")) return BuiltInRegistries.ENTITY_TYPE;
        if (k.contains("item") || k.contains("stack")) return BuiltInRegistries.ITEM;
        if (k.contains("block") || k.equals("name")) return BuiltInRegistries.BLOCK;
        if (k.contains("effect")) return BuiltInRegistries.MOB_EFFECT;
        if (k.contains("potion")) return BuiltInRegistries.POTION;
        if (k.contains("fluid")) return BuiltInRegistries.FLUID;
        if (k.contains("poi") || k.contains("profession")) return BuiltInRegistries.POINT_OF_INTEREST_TYPE;
        if (k.contains("menu")) return BuiltInRegistries.MENU;
        if (k.contains("particle")) return BuiltInRegistries.PARTICLE_TYPE;
        if (k.contains("sound")) return BuiltInRegistries.SOUND_EVENT;
        // A null registry leaves the decision to the namespace check alone.
        return null;// 无法推断时返回 null（后续用 ValidationUtil 通用判断）
    }

    // 根据包含复合 id 的容器 key 和 CompoundTag 内容来推断其所属注册表
    // 作用：当 key 本身不足以判断时，先看容器名，再看 NBT 内容做二次推断
    public static Registry<?> inferRegistryForCompoundId(String key, CompoundTag tag) {
        // The key is tried first, then the tag contents, so tag must be non-null whenever the key
        // matches nothing. A null key normalizes to "" and goes straight to the content checks.
        String k = normalizeKey(key);
        if (k.contains("blockentities") || k.contains("blockentity") || k.contains("tileentities") || k.contains("tileentity"))
            return BuiltInRegistries.BLOCK_ENTITY_TYPE;
        if (k.contains("entities") || k.contains("entity")) return BuiltInRegistries.ENTITY_TYPE;
        if (k.contains("items") || k.contains("inventory") || k.contains("armoritems") || k.contains("handitems"))
            return BuiltInRegistries.ITEM;
        if (k.contains("effects")) return BuiltInRegistries.MOB_EFFECT;
        // Item markers are checked before Pos/Motion/UUID, so a compound with both Count and Pos
        // is taken as an item.
        if (tag.contains("Count") || tag.contains("count") || tag.contains("components", Tag.TAG_COMPOUND) || tag.contains("tag", Tag.TAG_COMPOUND))
            return BuiltInRegistries.ITEM;// 包含 Count / components / tag → 更可能是物品
        if (tag.contains("Pos", Tag.TAG_LIST) || tag.contains("Motion", Tag.TAG_LIST) || tag.contains("UUID"))
            return BuiltInRegistries.ENTITY_TYPE;// 包含 Pos / Motion / UUID → 更可能是实体
        if ((tag.contains("x") || tag.contains("X")) && (tag.contains("y") || tag.contains("Y")) && (tag.contains("z") || tag.contains("Z")))
            return BuiltInRegistries.BLOCK_ENTITY_TYPE;// 包含 x/y/z 坐标 → 更可能是方块实体
        return null;
    }

    // 根据注册表类型递增对应统计计数器（用于清理结果摘要）
    public static void countRemoval(Registry<?> registry, CleanupContext ctx) {
        if (ctx == null) return;
        // Every removal increments the total, then at most one specific counter. Block entities
        // count as entities, and null or other registries add only to the total.
        ctx.dataValuesRemoved.incrementAndGet();
        if (registry == BuiltInRegistries.ITEM) {
            ctx.itemsRemoved.incrementAndGet();
        } else if (registry == BuiltInRegistries.ENTITY_TYPE || registry == BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            ctx.entitiesRemoved.incrementAndGet();
        } else if (registry == BuiltInRegistries.BLOCK) {
            ctx.blocksFixed.incrementAndGet();
        }
    }

    // 将字段名标准化：转小写 + 去除下划线、短横线、点号（如 "Block_Entity" → "blockentity"）
    private static String normalizeKey(String key) {
        return key == null ? "" : key.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(".", "");
    }
}
