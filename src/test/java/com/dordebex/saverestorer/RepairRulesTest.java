/*
 * Checks the single rules that repairs rest on by calling the filter, id parsing, namespace
 * checks, the NBT walker and the region, player-data and path cleaners directly. Each test starts
 * the host, which installs keptmod and kept_mod, and then calls ValidationUtil.capture before any
 * check. A fresh CleanupContext per test carries the filter that NbtWalker consults. The last
 * tests build awkward files by hand: a chunk record pointing past the end of the file, an
 * uncompressed player file, and a symbolic link leading out of the world.
 */
package com.dordebex.saverestorer;

import static com.dordebex.saverestorer.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.repair.DeletedModPathCleaner;
import com.dordebex.saverestorer.repair.PlayerDataCleaner;
import com.dordebex.saverestorer.repair.RegionCleaner;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ResourceIdUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;
import com.dordebex.saverestorer.util.NbtWalker;

import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** The rules the repair jobs rest on, with keptmod installed and oldmod removed. */
class RepairRulesTest {
    @TempDir
    Path gameDir;
    /**
     * JUnit makes a new test instance per test, so each test starts with its own context.
     */
    CleanupContext context = new CleanupContext();

    @BeforeEach
    void startHost() throws Exception {
        start(gameDir);
        // Called after start, so it runs with the mod list that start set up.
        ValidationUtil.capture();
    }

    @Test
    void filterModesAndEmptyList() {
        ResourceLocation gem = ResourceLocation.fromNamespaceAndPath("oldmod", "gem");
        // With mode none the list is ignored and the id is processed.
        assertTrue(FilterUtil.shouldProcess(gem, "none", Set.of("keptmod")));
        // An empty whitelist processes nothing, while an empty blacklist processes everything.
        assertFalse(FilterUtil.shouldProcess(gem, "whitelist", Set.of()));
        assertTrue(FilterUtil.shouldProcess(gem, "blacklist", Set.of()));
        assertTrue(FilterUtil.shouldProcess(gem, "whitelist", Set.of("oldmod")));
        // List entries may name a whole namespace or one full id; oldmod:ore does not cover
        // oldmod:gem.
        assertTrue(FilterUtil.shouldProcess(gem, "whitelist", Set.of("oldmod:gem")));
        assertFalse(FilterUtil.shouldProcess(gem, "whitelist", Set.of("oldmod:ore")));
        assertFalse(FilterUtil.shouldProcess(gem, "blacklist", Set.of("oldmod:gem")));
    }

    @Test
    void resourceIdParsingAndRegistryInference() {
        // Surrounding space and a leading tag sign are dropped before parsing.
        assertEquals("oldmod:logs", ResourceIdUtil.parseResourceId(" #oldmod:logs").toString());
        // Strings without a namespace, shaped like a URL or SNBT, containing a space, or using
        // uppercase letters are not taken as ids.
        for (String notAnId : List.of("stone", "https://example.org", "{id:\"oldmod:gem\"}", "a b:c", "Mod:Item")) {
            assertNull(ResourceIdUtil.parseResourceId(notAnId), notAnId);
        }
        // With no registry given, the result here follows the namespace: oldmod is absent and
        // keptmod is installed.
        assertTrue(ResourceIdUtil.isInvalidResourceId("oldmod:gem", null, context));
        assertFalse(ResourceIdUtil.isInvalidResourceId("keptmod:gem", null, context));

        // Key names are matched loosely: Block_Entity picks block entities, itemEntity picks
        // entities rather than items, Name picks blocks, and CustomName matches nothing.
        assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceIdUtil.inferRegistryForKey("Block_Entity"));
        assertSame(BuiltInRegistries.ENTITY_TYPE, ResourceIdUtil.inferRegistryForKey("itemEntity"));
        assertSame(BuiltInRegistries.BLOCK, ResourceIdUtil.inferRegistryForKey("Name"));
        assertNull(ResourceIdUtil.inferRegistryForKey("CustomName"));
        // For a compound's own id, the parent key Inventory means items, a Pos entry means an
        // entity, and x, Y and z together mean a block entity; x and y alone decide nothing.
        assertSame(BuiltInRegistries.ITEM, ResourceIdUtil.inferRegistryForCompoundId("Inventory", nbt()));
        assertSame(BuiltInRegistries.ENTITY_TYPE, ResourceIdUtil.inferRegistryForCompoundId("x", nbt("Pos", list())));
        assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceIdUtil.inferRegistryForCompoundId("x", nbt("x", "1", "Y", "1", "z", "1")));
        assertNull(ResourceIdUtil.inferRegistryForCompoundId("x", nbt("x", "1", "y", "1")));
    }

    @Test
    void namespaceRulesAndNormalize() {
        // The part before the dot is what counts, so minecraft.killed is loaded and custom.keptmod
        // is not; a blank name counts as loaded.
        assertTrue(ValidationUtil.isNamespaceLoaded("minecraft.killed"));
        assertFalse(ValidationUtil.isNamespaceLoaded("oldmod.custom"));
        assertFalse(ValidationUtil.isNamespaceLoaded("custom.keptmod"));
        assertTrue(ValidationUtil.isNamespaceLoaded(" "));
        assertTrue(ValidationUtil.isNamespaceInvalid("oldmod"));
        // OldMod is not treated as the removed oldmod.
        assertFalse(ValidationUtil.isNamespaceInvalid("OldMod"));
        ResourceLocation ore = ResourceLocation.fromNamespaceAndPath("oldmod", "ore");
        assertTrue(ValidationUtil.isInvalid(ore, BuiltInRegistries.BLOCK));
        // An id present in the registry passed in is not invalid, even under a removed namespace.
        assertFalse(ValidationUtil.isInvalid(ore, new Registry<>("oldmod:ore")));

        // A bare path gets the minecraft namespace, and anything not parseable as an id, including
        // an empty string, becomes minecraft:air.
        assertEquals("minecraft:stone", ValidationUtil.normalize("stone").toString());
        assertEquals("keptmod:ore", ValidationUtil.normalize("keptmod:ore").toString());
        assertEquals("minecraft:air", ValidationUtil.normalize("Bad:Id").toString());
        assertEquals("minecraft:air", ValidationUtil.normalize("Stone").toString());
        assertEquals("minecraft:air", ValidationUtil.normalize("").toString());
    }

    @Test
    void nbtWalkerRemovesInvalidEntriesUnlessTheFilterVetoes() {
        CompoundTag player = nbt("Items", list(item("oldmod:gem"), item("minecraft:dirt")),
                "Owner", "oldmod:golem", "Tags", list("oldmod:a", "minecraft:b"));
        // A whitelist without oldmod vetoes every removal, so nothing changes and false is
        // returned.
        context.setFilter("whitelist", Set.of("keptmod"));
        assertFalse(NbtWalker.scanAndClean(player, BuiltInRegistries.ITEM, "test", context));

        context.setFilter("none", Set.of());
        // With no filter, the oldmod item, the Owner string holding an oldmod id and the oldmod
        // tag entry all go, and true reports the change.
        assertTrue(NbtWalker.scanAndClean(player, BuiltInRegistries.ITEM, "test", context));
        assertEquals(List.of("minecraft:dirt"), strings(player.getList("Items", 10), "id"));
        assertFalse(player.contains("Owner"));
        assertEquals("minecraft:b", player.getList("Tags", 8).get(0).getAsString());
        assertEquals(1, player.getList("Tags", 8).size());

        // Without a registry, a key that is itself an oldmod id is dropped, Bob:Smith stays
        // because it is not a valid id, and entities go whether their oldmod id sits under id or
        // under type.
        CompoundTag data = nbt("oldmod:thing", nbt(), "Name", "Bob:Smith",
                "Entities", list(nbt("id", "oldmod:golem"), nbt("type", "oldmod:kind"), nbt("id", "minecraft:cow")));
        assertTrue(NbtWalker.scanAndCleanAll(data, "test", context));
        assertEquals(Set.of("Name", "Entities"), data.getAllKeys());
        assertEquals(List.of("minecraft:cow"), strings(data.getList("Entities", 10), "id"));
    }

    @Test
    void regionFileWithAnUnreadableChunkRecordIsLeftUntouched() throws Exception {
        Path world = makeWorld(gameDir, "World1");
        Path region = world.resolve("region/r.0.0.mca");
        try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "rw")) {
            // Offset 4 is slot 1's location entry; sector 100 with length 1 lies past the four
            // sectors that makeWorld wrote.
            file.seek(4);
            file.writeInt(100 << 8 | 1);
        }
        byte[] before = Files.readAllBytes(region);
        new RegionCleaner().clean(world.toFile(), context, (percent, name) -> {});
        // The cleaner must leave the whole file as it was, including the readable chunk 0.
        assertArrayEquals(before, Files.readAllBytes(region));
    }

    @Test
    void unregisteredReplacementBlockFallsBackToStone() throws Exception {
        Path world = makeWorld(gameDir, "World1");
        // The test treats keptmod:ore as an unregistered block, so the replacement is expected to
        // fall back to stone.
        SaveRestorerConfig.REPLACEMENT_BLOCK.set("keptmod:ore");
        new RegionCleaner().clean(world.toFile(), context, (percent, name) -> {});
        CompoundTag palette = readChunk(world.resolve("region/r.0.0.mca"), 0).getList("sections", 10).getCompound(0)
                .getCompound("block_states").getList("palette", 10).getCompound(1);
        assertEquals("minecraft:stone", palette.getString("Name"));
    }

    @Test
    void uncompressedPlayerDataIsReadAndCleaned() throws Exception {
        Path file = gameDir.resolve("w/playerdata/p.dat");
        Files.createDirectories(file.getParent());
        // Written with plain NbtIo.write, so unlike writeDat the file has no gzip wrapper.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            NbtIo.write(nbt("Inventory", list(item("oldmod:gem"), item("minecraft:dirt"))), out);
        }
        new PlayerDataCleaner().clean(gameDir.resolve("w").toFile(), context);
        assertEquals(List.of("minecraft:dirt"), strings(readDat(file).getList("Inventory", 10), "id"));
    }

    @Test
    void protectedNamesStayAndNothingOutsideTheWorldIsDeleted() throws Exception {
        Path world = makeWorld(gameDir, "World1");
        Path outside = gameDir.resolve("outside");
        write(outside.resolve("keep.txt"), "keep");
        // The oldmod dimension folder is deleted deepest first so each directory is empty when
        // removed, and is then replaced by a link pointing outside the world.
        Files.walk(world.resolve("dimensions/oldmod")).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        Files.createSymbolicLink(world.resolve("dimensions/oldmod"), outside);
        // Paths the cleaner is expected to protect, even though one of them holds an oldmod file.
        for (String name : List.of("generated/x", "resources.zip", "level.dat_old", ".cache", "backups/data/oldmod.dat")) {
            write(world.resolve(name), "x");
        }
        // A data file whose name begins with an underscore must stay as well.
        write(world.resolve("data/_x.dat"), "x");

        new DeletedModPathCleaner().clean(world.toFile(), context);
        assertExists(world, "generated/x", "resources.zip", "level.dat_old", ".cache", "backups/data/oldmod.dat",
                "icon.png", "data/_x.dat");
        // The link's target outside the world must keep its file.
        assertTrue(Files.exists(outside.resolve("keep.txt")));
    }
}
