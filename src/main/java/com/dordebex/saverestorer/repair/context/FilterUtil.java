package com.dordebex.saverestorer.repair.context;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

// FilterUtil 过滤工具：根据 CleanupContext 中的过滤模式和过滤列表，判断某个 ResourceLocation 是否应被处理
public class FilterUtil {
    // 返回 true 表示"此资源应该被清理/处理"，返回 false 表示"此资源应跳过"
    public static boolean shouldProcess(ResourceLocation id, String filterMode, Set<String> filterList) {
        // A null id counts as processable under every mode.
        if (id == null) return true;
        // "none" 模式：不过滤，所有资源都处理
        if ("none".equals(filterMode)) return true;
        // 过滤列表为空时：仅 blacklist 模式全部处理，其他模式什么都不处理
        if (filterList == null || filterList.isEmpty()) return "blacklist".equals(filterMode);
        String namespace = id.getNamespace();
        String full = id.toString();
        // 同时支持命名空间匹配（如 "minecraft"）和完整 id 匹配（如 "minecraft:stone"）
        boolean matches = filterList.contains(namespace) || filterList.contains(full);
        if ("whitelist".equals(filterMode)) return matches;// 白名单：只处理列表中匹配的资源
        if ("blacklist".equals(filterMode)) return !matches;// 黑名单：只处理列表中不匹配的资源（即"排除列表中的"）
        return true;// 兜底：未知模式都处理
    }
}
