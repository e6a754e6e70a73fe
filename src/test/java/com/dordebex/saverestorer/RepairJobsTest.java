/*
 * Runs whole repairs on worlds built by makeWorld, where keptmod and kept_mod are installed and
 * oldmod is absent, and checks each part of the world afterwards. Before each test the host starts
 * and World1 is made. Most tests call repair, which blocks until the completion callback fires and
 * the worker is idle again. The checks cover the backup zip, level.dat, mod-named files, player
 * data, advancements, world data, region and entity chunks, filter modes, the debug log, the log
 * consumer, and stopping a run midway.
 */
package com.dordebex.saverestorer;

import static com.dordebex.saverestorer.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.RepairManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Jobs 9 to 19: what a repair does to a world, with keptmod installed and oldmod removed. */
class RepairJobsTest {
    @TempDir
    Path gameDir;
    Path world;

    @BeforeEach
    void startHostAndMakeWorld() throws Exception {
        // start runs before makeWorld so the game directory and the default config are in place;
        // World1 then lands under saves.
        start(gameDir);
        world = makeWorld(gameDir, "World1");
    }

    @Test
    void backupZipHoldsTheWorldWithoutSessionLock() throws Exception {
        assertTrue(repair(world));
        // The backup is expected beside the config file, with entries named relative to the world
        // folder.
        try (ZipFile zip = new ZipFile(gameDir.resolve("config/saverestorer/world_backup.zip").toFile())) {
            assertNotNull(zip.getEntry("level.dat"));
            assertNotNull(zip.getEntry("data/oldmod.dat"));
            assertNotNull(zip.getEntry("region/r.0.0.mca"));
            // The lock file that makeWorld writes must be left out of the backup.
            assertNull(zip.getEntry("session.lock"));
        }
    }

    @Test
    void failedBackupStopsTheRepairWithFailure() throws Exception {
        // A directory already sitting at the temporary backup path is expected to make the backup
        // fail.
        Files.createDirectories(gameDir.resolve("config/saverestorer/world_backup.tmp"));
        openScreen(null);
        click(lang("saverestorer.config.start_repair"));
        // The failure is read off the screen, polling until the failed text appears.
        frameShowing(lang("saverestorer.repair.failed"));
        // Nothing belonging to oldmod may be removed once the backup has failed.
        assertExists(world, "data/oldmod.dat", "oldmod.json", "dimensions/oldmod");
    }

    @Test
    void levelDatLosesDimensionsAndForcedChunksOfRemovedMods() throws Exception {
        assertTrue(repair(world));
        CompoundTag data = readDat(world.resolve("level.dat")).getCompound("Data");
        // Only the oldmod:mining dimension goes; the keptmod one stays.
        assertEquals(Set.of("minecraft:overworld", "keptmod:sky"),
                data.getCompound("WorldGenSettings").getCompound("dimensions").getAllKeys());
        assertEquals(Set.of("minecraft:overworld"), data.getCompound("ForcedChunks").getAllKeys());
        // The log summary counts one dimension and one forced-chunk entry, matching what makeWorld
        // put in.
        assertTrue(debugLog().contains("level.dat 清理完成：移除 1 个无效维度引用，1 个无效强制加载区块维度。"));
    }

    @Test
    void pathsOfRemovedModsGoAndProtectedOrInstalledOnesStay() throws Exception {
        assertTrue(repair(world));
        // Vanilla data names, files prefixed with an installed mod id (keptmod or kept_mod), and
        // unrelated files such as icon.png must all stay.
        assertExists(world, "data/idcounts.dat", "data/raids.dat", "data/raids_end.dat", "data/random_sequences.dat",
                "data/scoreboard.dat", "data/map_0.dat", "data/command_storage_minecraft.dat", "data/keptmod.dat",
                "data/keptmod_storage.dat", "data/kept_mod_storage.dat", "serverconfig/neoforge-server.toml",
                "serverconfig/keptmod-server.toml", "serverconfig/kept_mod-server.toml",
                "keptmod.json", "icon.png", "level.dat");
        // Every path named after oldmod must be gone, including its whole dimension folder.
        for (String gone : List.of("dimensions/oldmod", "oldmod.json", "data/oldmod.dat", "data/oldmod_storage.dat",
                "serverconfig/oldmod-server.toml")) {
            assertFalse(Files.exists(world.resolve(gone)), gone);
        }

        Path second = makeWorld(gameDir, "World2");
        // Static config values set here stay in force for the second repair, and with a whitelist
        // of oldmod only oldmod paths may go.
        SaveRestorerConfig.FILTER_MODE.set("whitelist");
        SaveRestorerConfig.FILTER_LIST.set(List.of("oldmod"));
        assertTrue(repair(second));
        assertFalse(Files.exists(second.resolve("data/oldmod_storage.dat")));
        assertExists(second, "data/map_0.dat", "data/keptmod_storage.dat");
    }

    @Test
    void playerDataLosesInvalidItemsEffectsAndWalkerFinds() throws Exception {
        assertTrue(repair(world));
        CompoundTag player = readDat(world.resolve("playerdata/p.dat"));
        ListTag inventory = player.getList("Inventory", 10);
        // oldmod:gem is removed from the list rather than blanked, so three entries remain in
        // their original order.
        assertEquals(List.of("minecraft:stone", "keptmod:wand", "minecraft:chest"), strings(inventory, "id"));
        assertEquals(List.of("minecraft:diamond"), strings(player.getList("EnderItems", 10), "id"));
        // Lists whose only entry was an oldmod item end up empty.
        assertEquals(0, player.getList("ArmorItems", 10).size());
        assertEquals(0, player.getList("HandItems", 10).size());
        assertFalse(player.contains("body_armor_item"));
        // Both oldmod:rage and the malformed Old:Rage are removed.
        assertEquals(List.of("minecraft:speed"), strings(player.getList("active_effects", 10), "id"));
        // SpawnDimension named the removed oldmod dimension, so the key goes.
        assertFalse(player.contains("SpawnDimension"));
        assertTrue(debugLog().contains("移除玩家物品栏中的无效物品: oldmod:helmet"));
        // The gem nested in the chest's container component is cleaned too: its slot entry stays,
        // but its item id now reads back empty.
        assertEquals("", inventory.getCompound(2).getCompound("components").getList("minecraft:container", 10)
                .getCompound(0).getCompound("item").getString("id"));
    }

    @Test
    void advancementsOfRemovedModsGo() throws Exception {
        assertTrue(repair(world));
        JsonObject json = JsonParser.parseString(Files.readString(world.resolve("advancements/p.json"))).getAsJsonObject();
        // DataVersion is not a resource id and must survive next to the vanilla and keptmod
        // advancements.
        assertEquals(Set.of("minecraft:story/root", "keptmod:adv", "DataVersion"), json.keySet());
        assertTrue(debugLog().contains("移除无效进度记录: oldmod:first_gem"));
    }

    @Test
    void worldDataIsCleanedByKeyAndValue() throws Exception {
        assertTrue(repair(world));
        ListTag objectives = readDat(world.resolve("data/scoreboard.dat")).getCompound("data").getList("Objectives", 10);
        // The first objective keeps its vanilla criterion; the second objective stays in the list,
        // but its oldmod criterion reads back empty.
        assertEquals(List.of("minecraft.killed:minecraft.zombie", ""), strings(objectives, "CriteriaName"));
        JsonObject mined = JsonParser.parseString(Files.readString(world.resolve("stats/p.json"))).getAsJsonObject()
                .getAsJsonObject("stats").getAsJsonObject("minecraft:mined");
        // Stats are cleaned by key, so oldmod:ore leaves the mined counts.
        assertEquals(Set.of("minecraft:stone"), mined.keySet());
    }

    @Test
    void regionsLoseInvalidBlocksBlockEntitiesEntitiesAndItems() throws Exception {
        Path region = world.resolve("region/r.0.0.mca");
        // Chunk 1 holds only dirt, so its stored bytes are kept to show that untouched chunks are
        // not rewritten.
        byte[] unchangedChunk = rawChunk(region, 1);
        assertTrue(repair(world));

        CompoundTag chunk = readChunk(region, 0);
        ListTag palette = chunk.getList("sections", 10).getCompound(0).getCompound("block_states").getList("palette", 10);
        // oldmod:ore is replaced in place by the default stone rather than dropped, so the palette
        // keeps three entries.
        assertEquals(List.of("minecraft:stone", "minecraft:stone", "keptmod:ore"), strings(palette, "Name"));
        ListTag blockEntities = chunk.getList("block_entities", 10);
        assertEquals(List.of("keptmod:box", "minecraft:chest"), strings(blockEntities, "id"));
        // Inside the surviving chest, only the vanilla item stays.
        assertEquals(List.of("minecraft:dirt"), strings(blockEntities.getCompound(1).getList("Items", 10), "id"));
        assertEquals(List.of("minecraft:cow", "keptmod:pet"),
                strings(readChunk(world.resolve("entities/r.0.0.mca"), 0).getList("Entities", 10), "id"));
        assertArrayEquals(unchangedChunk, rawChunk(region, 1));
    }

    @Test
    void blacklistedModIsLeftAloneWhileOtherRemovedModsAreCleaned() throws Exception {
        // gonemod is neither installed nor listed, so the blacklist does not shield it.
        writeDat(world.resolve("data/gonemod.dat"), nbt());
        SaveRestorerConfig.FILTER_MODE.set("blacklist");
        SaveRestorerConfig.FILTER_LIST.set(List.of("oldmod"));
        assertTrue(repair(world));
        assertFalse(Files.exists(world.resolve("data/gonemod.dat")));
        // oldmod is on the blacklist, so its files and its level.dat dimension stay.
        assertExists(world, "data/oldmod.dat", "oldmod.json", "dimensions/oldmod");
        assertTrue(readDat(world.resolve("level.dat")).getCompound("Data").getCompound("WorldGenSettings")
                .getCompound("dimensions").contains("oldmod:mining"));
    }

    @Test
    void debugLogHoldsTheRunEndingWithTheSummary() throws Exception {
        assertTrue(repair(world));
        // Lines in the file carry a prefix before the message, so they are matched with endsWith.
        List<String> lines = Files.readAllLines(gameDir.resolve("config/saverestorer/debug.log"));
        assertTrue(lines.get(0).endsWith("===== SaveRestorer 深度清理日志 ====="));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("移除已卸载 Mod 的附属文件: oldmod.json")));
        // The second-to-last line is the summary, and its block count of 1 is the single
        // oldmod:ore palette entry.
        assertTrue(lines.get(lines.size() - 2).contains("修复成功完成！统计信息: blocks: 1,"));
        assertTrue(lines.get(lines.size() - 1).endsWith("===== 清理完成，日志记录结束 ====="));
    }

    @Test
    void requestStopStopsTheRunAndLeavesRegionFilesUntouched() throws Exception {
        Path region = world.resolve("region/r.0.0.mca");
        byte[] before = Files.readAllBytes(region);
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // The consumer sees each line as it is logged, so it asks for a stop as soon as the MCA
        // scan begins and marks the run closed on the final line.
        DebugLogger.setOnLogConsumer(line -> {
            if (line.contains("Scanning MCA files")) RepairManager.requestStop();
            if (line.contains("日志记录结束")) closed.complete(null);
        });
        CompletableFuture<Boolean> finished = new CompletableFuture<>();
        RepairManager.startRepair(world.toFile(), (key, percent, message) -> {}, finished::complete);
        // Waiting on the final log line rather than on finished ensures the run has wound down
        // before the checks.
        closed.get(60, TimeUnit.SECONDS);
        // A stopped run is expected to report failure.
        assertFalse(finished.get(5, TimeUnit.SECONDS));
        assertArrayEquals(before, Files.readAllBytes(region));
        // The mod-named file was removed before the MCA scan began, so it is gone even though the
        // run stopped.
        assertFalse(Files.exists(world.resolve("oldmod.json")));
    }

    @Test
    void logConsumerReceivesTheLinesOfARun() throws Exception {
        // Lines arrive from the worker thread, so the list is synchronized.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        DebugLogger.setOnLogConsumer(lines::add);
        assertTrue(repair(world));
        // Lines passed to the consumer carry a level tag before the message, and the first one is
        // the header.
        assertEquals("[信息] ===== SaveRestorer 深度清理日志 =====", lines.get(0));
        assertTrue(lines.contains("[警告] 移除已卸载 Mod 的附属文件: oldmod.json"));
    }
}
