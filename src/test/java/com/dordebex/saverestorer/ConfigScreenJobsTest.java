/*
 * Drives the mod's start, its TOML config file and its config screen through TestHost, checking
 * file contents, drawn text and world changes after a repair. Each test gets a new temporary game
 * directory and a freshly started host, so config values and screens do not carry over between
 * tests. Tests that edit the file call start again so that the edited file is read back. Screen
 * checks work on the text a render draws, where a widget label appears as "[n] label", and they
 * press widgets by that label.
 */
package com.dordebex.saverestorer;

import static com.dordebex.saverestorer.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dordebex.saverestorer.config.SaveRestorerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Jobs 1 to 8: the mod's start, its config file and its config screen. */
class ConfigScreenJobsTest {
    /**
     * JUnit creates a new empty directory for each test, and start makes it the game directory.
     */
    @TempDir
    Path gameDir;
    Path configFile;

    @BeforeEach
    void startHost() throws Exception {
        // The path where the tests expect the mod to write its config, under the game's config
        // folder.
        configFile = gameDir.resolve("config/saverestorer/config.toml");
        start(gameDir);
    }

    @Test
    void modStartRegistersTheConfigFileAndTheScreenFactory() throws Exception {
        String toml = Files.readString(configFile);
        // Each default line must appear exactly as written, including the comment line above
        // enable_backup; the line itself serves as the failure message.
        for (String line : List.of("[general]", "#清理前是否自动备份世界存档。", "enable_backup = true",
                "replacement_block = \"minecraft:stone\"", "filter_mode = \"none\"", "filter_list = []")) {
            assertTrue(toml.contains(line), line);
        }
        // The screen factory must be registered as an extension point on the container that start
        // built.
        assertTrue(container.getExtensionPoint(IConfigScreenFactory.class).isPresent());
    }

    @Test
    void editedConfigFileIsWhatTheRepairUsesAndRejectedValuesFallBack() throws Exception {
        Path world = makeWorld(gameDir, "World1");
        // Backup off and air as the replacement are expected to be accepted, while the capitalised
        // "Whitelist" is expected to be rejected, so the mode falls back to none and the file is
        // rewritten with that value.
        write(configFile, "[general]\nenable_backup = false\nreplacement_block = \"minecraft:air\"\n"
                + "filter_mode = \"Whitelist\"\nfilter_list = [\"keptmod\"]\n");
        // Starting again makes the mod read the edited file.
        start(gameDir);
        assertEquals("none", SaveRestorerConfig.FILTER_MODE.get());
        assertTrue(Files.readString(configFile).contains("filter_mode = \"none\""));

        assertTrue(repair(world));
        // With backup off no zip appears, and with mode none the oldmod data is still removed.
        assertFalse(Files.exists(gameDir.resolve("config/saverestorer/world_backup.zip")));
        assertFalse(Files.exists(world.resolve("data/oldmod.dat")));
        // Palette entry 1 held oldmod:ore in makeWorld, so it must now hold the configured air.
        assertEquals("minecraft:air", readChunk(world.resolve("region/r.0.0.mca"), 0).getList("sections", 10).getCompound(0)
                .getCompound("block_states").getList("palette", 10).getCompound(1).getString("Name"));
    }

    @Test
    void screenShowsItsPartsAndOnlyFoldersWithLevelDat() throws Exception {
        makeWorld(gameDir, "World1");
        // A folder under saves without a level.dat must not be offered in the save selector.
        Files.createDirectories(gameDir.resolve("saves/notasave"));
        openScreen(null);
        String frame = frame();
        for (String key : List.of("config_screen.title", "config.disclaimer", "config.start_repair", "config.save",
                "config.reload", "config.status.ready")) {
            assertTrue(frame.contains(lang("saverestorer." + key)), key);
        }
        // The leading "] " makes each check match a widget label, which the frame draws after its
        // "[n]" index.
        assertTrue(frame.contains("] " + lang("saverestorer.config.save_select") + ": World1"));
        assertTrue(frame.contains("] [x] " + lang("saverestorer.config.enable_backup")));
        assertTrue(frame.contains("] " + lang("saverestorer.config.replacement_block") + ": minecraft:stone"));
        assertTrue(frame.contains("] Back"));
        assertFalse(frame.contains("notasave"));
        // Any raw key left in the frame means a translation is missing.
        assertFalse(frame.contains("saverestorer."), "untranslated key");
    }

    @Test
    void startRepairIsInactiveWhileItRunsThenShowsSuccess() throws Exception {
        Path world = makeWorld(gameDir, "World1");
        openScreen(null);
        String start = lang("saverestorer.config.start_repair");
        click(start);
        // draw, unlike frame, runs no queued client tasks, so this frame shows the state set by
        // the click itself.
        assertTrue(draw().contains(start + " (inactive)"));

        // Polls for up to about 30 seconds, and the button is expected to be active again once
        // success shows.
        String done = frameShowing(lang("saverestorer.repair.success"));
        assertFalse(done.contains("(inactive)"));
        assertFalse(Files.exists(world.resolve("oldmod.json")));
    }

    @Test
    void startRepairWithNoSavesSaysNoSaveIsSelected() {
        openScreen(null);
        // With no saves, the selector shows the no_saves text where a world name would be.
        assertTrue(frame().contains(": " + lang("saverestorer.config.no_saves")));
        click(lang("saverestorer.config.start_repair"));
        String frame = frame();
        assertTrue(frame.contains(lang("saverestorer.config.no_save_selected")));
        // No run starts, so the button never turns inactive.
        assertFalse(frame.contains("(inactive)"));
    }

    @Test
    void saveWritesCheckboxAndBlockToTheConfigFile() throws Exception {
        openScreen(null);
        // Clicking the checkbox turns backup off, and clicking the block button moves it from
        // stone to air, as the file check below expects.
        click("[x] " + lang("saverestorer.config.enable_backup"));
        click(lang("saverestorer.config.replacement_block") + ": minecraft:stone");
        click(lang("saverestorer.config.save"));
        assertTrue(frame().contains(lang("saverestorer.config.saved")));
        String toml = Files.readString(configFile);
        assertTrue(toml.contains("enable_backup = false"));
        assertTrue(toml.contains("replacement_block = \"minecraft:air\""));

        // A fresh start reads the saved file, so the screen must come back with the new values.
        start(gameDir);
        openScreen(null);
        String frame = frame();
        assertTrue(frame.contains("[ ] " + lang("saverestorer.config.enable_backup")));
        assertTrue(frame.contains(": minecraft:air"));
    }

    @Test
    void reloadShowsReloadedAndTheHint() {
        openScreen(null);
        click(lang("saverestorer.config.reload"));
        String frame = frame();
        assertTrue(frame.contains(lang("saverestorer.config.reloaded")));
        assertTrue(frame.contains(lang("saverestorer.config.reload_hint")));
    }

    @Test
    void backReturnsToTheModListAndEscClosesTheScreen() {
        Screen modList = new Screen(Component.literal("Mods")) {};
        openScreen(modList);
        click(lang("gui.back"));
        // Back must hand the screen back to the parent it was opened with.
        assertSame(modList, minecraft.screen);

        // onClose is expected to clear the screen entirely, even though a parent was given.
        openScreen(modList).onClose();
        assertNull(minecraft.screen);
    }
}
