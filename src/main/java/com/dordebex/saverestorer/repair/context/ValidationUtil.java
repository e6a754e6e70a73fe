package com.dordebex.saverestorer.repair.context;

import com.dordebex.saverestorer.logger.DebugLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

// ValidationUtil 验证工具：维护当前安装的模组命名空间集合，判断 ResourceLocation 是否有效
public class ValidationUtil {
    /**
     * Until capture() succeeds the set is empty, so every non-blank namespace counts as not
     * loaded.
     */
    private static Set<String> loadedMods = new HashSet<>();

    // 从 NeoForge ModList 捕获当前已加载的模组命名空间集合（含 minecraft 和 neoforge）
    public static void capture() {
        try {
            loadedMods = ModList.get().getMods().stream()
                .map(mod -> mod.getModId())
                .collect(Collectors.toCollection(HashSet::new));
            loadedMods.add("minecraft");// minecraft 始终有效
            loadedMods.add("neoforge");// neoforge 始终有效
            DebugLogger.logInfo("已加载的命名空间集合: " + String.join(", ", loadedMods));
        } catch (Exception e) {
            // On failure the previous set stays in place.
            DebugLogger.logFatal("获取已加载 Mod 列表失败: " + e.getMessage());
        }
    }

    // 判断 ResourceLocation 是否"无效"（应被视为需要清理的资源）
    // 无效 = 命名空间未加载 且 在注册表中不存在
    public static boolean isInvalid(ResourceLocation rl, Registry<?> registry) {
        if (rl == null) return false;
        // A loaded namespace wins even if the registry lacks the id. The registry only rescues ids
        // whose namespace is not loaded.
        if (isNamespaceLoaded(rl.getNamespace())) return false;// 命名空间已安装 → 视为有效
        if (registry != null && registry.containsKey(rl)) return false;// 在注册表中存在 → 视为有效
        return true;// 两者皆否 → 无效
    }

    // 判断命名空间是否已安装（支持点号分隔的命名空间格式，取第一段做匹配）
    public static boolean isNamespaceLoaded(String namespace) {
        // Blank namespaces count as loaded, so they are never cleaned.
        if (namespace == null || namespace.isBlank()) return true;// 空命名空间视为有效（不清理）
        if (loadedMods.contains(namespace)) return true;
        // 支持 "mod1.mod2" 格式取第一段（如 "minecraft.killed" 属于 minecraft）
        String[] parts = namespace.split("\\.");
        return parts.length > 0 && loadedMods.contains(parts[0]);
    }

    // 判断字符串形式的命名空间是否无效（即该命名空间未安装）
    public static boolean isNamespaceInvalid(String namespace) {
        if (namespace == null || namespace.isBlank()) return false;
        // "_" is a filler path so tryParse can validate the namespace.
        ResourceLocation probe = ResourceLocation.tryParse(namespace + ":_");
        return probe != null && !isNamespaceLoaded(probe.getNamespace());
    }

    // 对字符串 id 做标准化：无命名空间时补 minecraft，空值或解析失败时降级为 minecraft:air
    public static ResourceLocation normalize(String id) {
        // Example: "stone" becomes minecraft:stone, while "Bad:Id" or "Stone" fails to parse and
        // becomes minecraft:air.
        if (id == null || id.isEmpty()) return ResourceLocation.fromNamespaceAndPath("minecraft", "air");
        ResourceLocation rl = id.contains(":") ? ResourceLocation.tryParse(id) : ResourceLocation.tryParse("minecraft:" + id);
        return rl != null ? rl : ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    }
}
