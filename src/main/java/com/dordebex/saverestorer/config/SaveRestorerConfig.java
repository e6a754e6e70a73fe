/*
 * Defines the mod's settings as a NeoForge ModConfigSpec that is built once in a static block,
 * under a single general section. It is registered as a COMMON config stored at
 * saverestorer/config.toml. Other code reads and sets the static value handles directly and calls
 * save() to persist them.
 */
package com.dordebex.saverestorer.config;

import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 使用 NeoForge 的 ModConfigSpec 来定义模组配置。
 * 自动处理 TOML 文件的读写。
 */
@EventBusSubscriber(modid = "saverestorer", bus = EventBusSubscriber.Bus.MOD)
public class SaveRestorerConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_BACKUP;
    public static final ModConfigSpec.ConfigValue<String> REPLACEMENT_BLOCK;
    public static final ModConfigSpec.ConfigValue<String> FILTER_MODE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FILTER_LIST;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push and the later pop bracket the section, so every value defined between them lands
        // under the [general] table of the TOML.
        builder.comment("SaveRestorer 核心配置").push("general");

        ENABLE_BACKUP = builder.comment("清理前是否自动备份世界存档。")
                .define("enable_backup", true);

        REPLACEMENT_BLOCK = builder.comment("替换无效方块的 ID，常用 'minecraft:stone' 或 'minecraft:air'。")
                .define("replacement_block", "minecraft:stone");

        // The validator accepts only these three exact lowercase strings, so a file value such as
        // "Whitelist" fails and is corrected to the default none.
        FILTER_MODE = builder.comment("过滤模式：none(不过滤) / whitelist(仅处理名单内) / blacklist(处理除名单外)")
                .define("filter_mode", "none", o -> o instanceof String s && (s.equals("none") || s.equals("whitelist") || s.equals("blacklist")));

        FILTER_LIST = builder.comment("过滤名单，支持 ModID 或完整命名空间。")
                .defineList("filter_list", List.of(), o -> o instanceof String);

        builder.pop();
        SPEC = builder.build();
    }

    public static void register(ModContainer container) {
        // The relative file name places the file inside a saverestorer subfolder of the config
        // directory.
        container.registerConfig(ModConfig.Type.COMMON, SPEC, "saverestorer/config.toml");
    }

    /**
     * 监听配置加载事件（当前为空实现）。
     */
    @SubscribeEvent
    public static void onConfigLoading(final ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) {
        }
    }

    /**
     * 保存配置：把当前的值写入配置文件。
     */
    public static void save() {
        // Writes values set through the handles, such as those from the config screen, back to the
        // TOML file.
        SPEC.save();
    }
}
