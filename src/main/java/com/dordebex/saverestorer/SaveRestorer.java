/*
 * Serves as the client-only mod entry point: its constructor registers the config spec first, then
 * a factory that builds the settings screen over the screen that opened it, and finally logs that
 * setup is done.
 */
package com.dordebex.saverestorer;

import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.mainmenu.SaveRestorerConfigScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SaveRestorer 模组主类
 * 负责模组的初始化、配置注册以及界面工厂的注册
 */
@Mod(value = "saverestorer", dist = Dist.CLIENT)
public class SaveRestorer {
    public static final String MODID = "saverestorer";
    public static final Logger LOGGER = LogManager.getLogger();

    public SaveRestorer(IEventBus modEventBus, ModContainer modContainer) {
        // 注册配置文件
        SaveRestorerConfig.register(modContainer);

        // 注册配置界面工厂（用于 NeoForge 的模组配置列表）
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (mc, screen) -> new SaveRestorerConfigScreen(screen));

        LOGGER.info("SaveRestorer 初始化完成。从主菜单选择存档即可进行修复。");
    }
}
