/*
 * Provides the settings and run screen. Each init scans the game's saves folder for directories
 * that hold a level.dat, then lays out a world selector, a backup checkbox, a replacement-block
 * cycler and the action buttons from top to bottom; render adds status text at the bottom.
 * Pressing start copies the widget values into the config handles and passes the chosen world
 * folder to RepairManager. Its progress and finish callbacks are queued back through
 * Minecraft.execute to update the two status lines, while isRepairRunning and the disabled start
 * button keep a second run from starting.
 */
package com.dordebex.saverestorer.mainmenu;

import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.repair.RepairManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 深度清理器配置与执行界面。
 * 提供存档选择、备份开关、方块替换以及执行修复功能，
 * 并在界面底部显示状态信息。
 */
public class SaveRestorerConfigScreen extends Screen {

    /**
     * The screen that opened this one, which the back button returns to.
     */
    private final Screen lastScreen;

    // 控件
    private CycleButton<String> saveSelector;
    private Checkbox backupCheckbox;
    private CycleButton<String> replacementBlockButton;
    private Button startRepairButton;

    // 状态
    private Component statusLine1 = Component.translatable("saverestorer.config.status.ready");
    private String statusLine2 = "";

    /**
     * Set only in startRepair and cleared only in the finish callback.
     */
    private boolean isRepairRunning = false;

    public SaveRestorerConfigScreen(Screen lastScreen) {
        super(Component.translatable("saverestorer.config_screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        super.init();

        // The layout is fixed around the centre: inputs are 200 wide starting at centerX - 100,
        // labels start 200 left of centre, and each row moves startY down by 24 or 28 pixels.
        int centerX = this.width / 2;
        int leftTextX = centerX - 200;
        int inputWidth = 200;
        int startY = 35;

        // 获取存档列表
        List<String> saveNames = new ArrayList<>();
        File savesDir = new File(Minecraft.getInstance().gameDirectory, "saves");
        if (savesDir.exists() && savesDir.isDirectory()) {
            // listFiles returns null on an I/O error, and that case is treated as having no saves.
            File[] saves = savesDir.listFiles(File::isDirectory);
            if (saves != null) {
                for (File s : saves) {
                    if (new File(s, "level.dat").exists()) {
                        saveNames.add(s.getName());
                    }
                }
            }
        }
        // saveNames.get(0) below needs at least one element, so a translated "no saves" entry is
        // added when no world is found; the start handler recognises it by comparing against the
        // same translated string.
        if (saveNames.isEmpty()) {
            saveNames.add(Component.translatable("saverestorer.config.no_saves").getString());
        }
        saveSelector = CycleButton.builder((String name) -> Component.literal(name))
                .withValues(saveNames)
                .withInitialValue(saveNames.get(0))
                .create(centerX - inputWidth / 2, startY, inputWidth, 20,
                        Component.translatable("saverestorer.config.save_select"));
        addRenderableWidget(saveSelector);
        addRenderableWidget(new StringWidget(leftTextX, startY + 1, 90, 12,
                Component.translatable("saverestorer.config.save_select"), this.font));
        startY += 28;

        // 备份开关
        backupCheckbox = Checkbox.builder(Component.translatable("saverestorer.config.enable_backup"), this.font)
                .selected(SaveRestorerConfig.ENABLE_BACKUP.get())
                .pos(centerX - inputWidth / 2, startY)
                .build();
        addRenderableWidget(backupCheckbox);
        startY += 24;

        // 替换方块
        List<String> blockOptions = List.of("minecraft:air", "minecraft:stone");
        String curBlock = SaveRestorerConfig.REPLACEMENT_BLOCK.get();
        // The cycler offers only air and stone, so any other configured ID, say minecraft:dirt, is
        // shown as stone and is stored as stone on the next save or start.
        if (!blockOptions.contains(curBlock)) curBlock = "minecraft:stone";
        replacementBlockButton = CycleButton.builder((String name) -> Component.literal(name))
                .withValues(blockOptions)
                .withInitialValue(curBlock)
                .create(centerX - inputWidth / 2, startY, inputWidth, 20,
                        Component.translatable("saverestorer.config.replacement_block"));
        addRenderableWidget(replacementBlockButton);
        addRenderableWidget(new StringWidget(leftTextX, startY + 1, 90, 12,
                Component.translatable("saverestorer.config.replacement_block"), this.font));
        startY += 28;

        // 执行按钮
        startRepairButton = Button.builder(Component.translatable("saverestorer.config.start_repair"), btn -> {
            // A window resize reruns init and rebuilds this button as active, so during a run this
            // flag, not the button state, is what blocks a second start.
            if (isRepairRunning) return;
            String selected = saveSelector.getValue();
            if (selected.equals(Component.translatable("saverestorer.config.no_saves").getString())) {
                statusLine1 = Component.translatable("saverestorer.config.no_save_selected");
                return;
            }
            // 保存当前配置到内存
            saveConfigToMemory();
            // The folder comes straight from the selector's text, so "My World" resolves to
            // gameDirectory/saves/My World.
            File worldDir = new File(Minecraft.getInstance().gameDirectory, "saves/" + selected);
            startRepair(worldDir);
        }).bounds(centerX - inputWidth / 2, startY, inputWidth, 20).build();
        addRenderableWidget(startRepairButton);
        startY += 28;

        // 保存和重载按钮
        addRenderableWidget(Button.builder(Component.translatable("saverestorer.config.save"), b -> {
            saveConfigToMemory();
            statusLine1 = Component.translatable("saverestorer.config.saved");
            statusLine2 = "";
            SaveRestorerConfig.save();
        }).bounds(centerX - inputWidth / 2, startY, 95, 20).build());

        // This button only changes the two status lines; it does not re-read the config or rebuild
        // the widgets.
        addRenderableWidget(Button.builder(Component.translatable("saverestorer.config.reload"), b -> {
            statusLine1 = Component.translatable("saverestorer.config.reloaded");
            statusLine2 = Component.translatable("saverestorer.config.reload_hint").getString();
        }).bounds(centerX - inputWidth / 2 + 105, startY, 95, 20).build());

        // 返回按钮
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> this.minecraft.setScreen(lastScreen))
                .bounds(10, this.height - 25, 50, 20).build());
    }

    private void saveConfigToMemory() {
        SaveRestorerConfig.ENABLE_BACKUP.set(backupCheckbox.selected());
        SaveRestorerConfig.REPLACEMENT_BLOCK.set(replacementBlockButton.getValue());
    }

    /**
     * 启动实际的修复任务。
     */
    private void startRepair(File worldDir) {
        isRepairRunning = true;
        startRepairButton.active = false;

        // Each progress update is posted through Minecraft.execute before it touches the screen
        // fields. The key is translated with detail as its argument, and detail is also shown raw
        // on the second line.
        RepairManager.RepairProgressUpdater updater = (key, progress, detail) -> {
            Minecraft.getInstance().execute(() -> {
                statusLine1 = Component.translatable(key, detail);
                statusLine2 = detail;
            });
        };

        // The finish callback clears the running flag, re-enables the button, sets a success or
        // failure message and empties the detail line.
        RepairManager.startRepair(worldDir, updater, (success) -> {
            Minecraft.getInstance().execute(() -> {
                isRepairRunning = false;
                startRepairButton.active = true;
                if (success) {
                    statusLine1 = Component.translatable("saverestorer.repair.success");
                    statusLine2 = "";
                } else {
                    statusLine1 = Component.translatable("saverestorer.repair.failed");
                    statusLine2 = "";
                }
            });
        });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is background and widgets (super.render draws both), then title and
        // disclaimer, then the status lines last so they sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        // 标题
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 0xFFFFFF);

        // 警告文字
        Component disclaimer = Component.translatable("saverestorer.config.disclaimer");
        int lineHeight = this.font.lineHeight;
        int textWidth = this.font.width(disclaimer);
        // Right-aligns the disclaimer 15 pixels from the edge: a 300-pixel text on an 854-wide
        // screen gives x = 539, and the dark box pads it by 4 pixels sideways and 2 vertically.
        int x = this.width - textWidth - 15;
        int y = 25;
        graphics.fill(x - 4, y - 2, x + textWidth + 4, y + lineHeight + 2, 0x88000000);
        graphics.drawString(this.font, disclaimer, x, y, 0xFF5555);

        // 底部状态信息
        graphics.drawCenteredString(this.font, statusLine1, this.width / 2, this.height - 42, 0x00FF00);
        graphics.drawCenteredString(this.font, statusLine2, this.width / 2, this.height - 30, 0xAAAAAA);
    }

    @Override
    public void onClose() {
        super.onClose();
    }
}
