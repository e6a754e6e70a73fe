/*
 * Builds the game environment the other tests run in and provides the helpers they share. start
 * points the loader paths at a game directory, builds the client and the mod list, and constructs
 * the mod, whose screen factory the tests then fetch from the shared container. openScreen, draw,
 * frame and click drive that screen through text-only renders. The NBT helpers build tags from
 * keys and strings, write and read gzip .dat files and region files, and makeWorld fills a save
 * with vanilla, keptmod and oldmod data. repair and awaitIdleWorker turn the asynchronous repair
 * run into a blocking call, so assertions see finished files.
 */
package com.dordebex.saverestorer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordebex.saverestorer.repair.RepairManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Plays the host for the tests: loads the mod into a game directory, opens its screen, makes
 * worlds ("oldmod" is a removed mod, "keptmod" an installed one) and runs repairs.
 */
public final class TestHost {
    /**
     * Replaced by each call to start; all helpers act on whatever start built last.
     */
    public static Minecraft minecraft;
    public static ModContainer container;

    private TestHost() {}

    /** Loads the mod as the loader does, with keptmod and kept_mod installed beside it. */
    public static void start(Path gameDir) throws InterruptedException {
        // A worker from an earlier run could still be writing, so start waits for it before the
        // global game directory changes.
        awaitIdleWorker();
        FMLPaths.setGameDir(gameDir);
        minecraft = new Minecraft(gameDir.toFile());
        // The container is kept so tests can look up the extension point that the mod registers on
        // it.
        container = new ModContainer(SaveRestorer.MODID);
        // keptmod and kept_mod are the installed mods the world data is checked against, and
        // oldmod is left out so its data counts as removed.
        ModList.get().setMods(List.of(new ModContainer("minecraft"), new ModContainer("neoforge"),
                new ModContainer("keptmod"), new ModContainer("kept_mod"), container));
        new SaveRestorer(BusBuilder.builder().build(), container);
    }

    public static Screen openScreen(Screen parent) {
        // orElseThrow fails the test if the mod never registered a screen factory.
        Screen screen = container.getExtensionPoint(IConfigScreenFactory.class).orElseThrow().createScreen(minecraft, parent);
        minecraft.setScreen(screen);
        return screen;
    }

    /** Draws the current screen as text, without running the client's queued tasks. */
    public static String draw() {
        return render().texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining("\n"));
    }

    public static String frame() {
        // Runs the client's queued tasks first, so queued work is applied before drawing.
        minecraft.runTasks();
        return draw();
    }

    /** Clicks the widget drawn with exactly this text. */
    public static void click(String label) {
        // Each widget draws its text as "[n] label", with n counting widgets from 1. The label
        // must match exactly, and orElseThrow fails the test if none does. For "[3] Save", 3 - 1
        // picks widgets.get(2) and presses it.
        GuiGraphics graphics = render();
        String text = graphics.texts.stream().map(GuiGraphics.Text::text)
                .filter(t -> t.startsWith("[") && t.substring(t.indexOf("] ") + 2).equals(label)).findFirst().orElseThrow();
        graphics.widgets.get(Integer.parseInt(text.substring(1, text.indexOf(']'))) - 1).onPress();
    }

    private static GuiGraphics render() {
        // A new GuiGraphics on every call collects only this render's texts and widgets; the mouse
        // is at 0,0 and the partial tick is 0.
        GuiGraphics graphics = new GuiGraphics();
        minecraft.screen.render(graphics, 0, 0, 0f);
        return graphics;
    }

    /** Redraws until the text shows up, as a player waits for a running repair. */
    public static String frameShowing(String text) throws InterruptedException {
        // 1500 tries 20 ms apart give a running repair about 30 seconds before the helper fails
        // with the last frame.
        for (int i = 0; i < 1500; i++) {
            String frame = frame();
            if (frame.contains(text)) return frame;
            Thread.sleep(20);
        }
        throw new AssertionError("never shown: " + text + "\n" + frame());
    }

    public static String lang(String key) {
        return Component.translatable(key).getString();
    }

    public static boolean repair(Path world) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // Progress updates are ignored, and the completion callback completes the future with the
        // run's success flag.
        RepairManager.startRepair(world.toFile(), (key, percent, message) -> {}, done::complete);
        // Fails with a timeout after 60 seconds.
        boolean success = done.get(60, TimeUnit.SECONDS);
        // The callback can fire before the worker has written its closing log lines, so this waits
        // for it to go idle.
        awaitIdleWorker();
        return success;
    }

    /** Waits until the repair thread has finished its run, closing lines and clean-up included. */
    public static void awaitIdleWorker() throws InterruptedException {
        // The thread list is taken once; each worker found is polled every 5 ms until it parks in
        // WAITING, which counts as idle between runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread.getName().equals("SaveRestorer-Worker") && thread.getState() != Thread.State.WAITING) {
                Thread.sleep(5);
            }
        }
    }

    public static String debugLog() throws IOException {
        // Resolved against the config directory that follows from the game directory start set.
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("saverestorer/debug.log"));
    }

    public static CompoundTag nbt(Object... keysAndValues) {
        CompoundTag tag = new CompoundTag();
        // Arguments alternate key and value, so an odd count throws at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            tag.put((String) keysAndValues[i], tag(keysAndValues[i + 1]));
        }
        return tag;
    }

    public static ListTag list(Object... elements) {
        ListTag list = new ListTag();
        for (Object element : elements) list.add(tag(element));
        return list;
    }

    private static Tag tag(Object value) {
        // Strings become string tags, so numbers such as count are stored as text; anything else
        // must already be a Tag or the cast throws.
        if (!(value instanceof String string)) return (Tag) value;
        // Putting the string into a holder and reading it back yields a string tag without
        // building one directly.
        CompoundTag holder = new CompoundTag();
        holder.putString("v", string);
        return holder.get("v");
    }

    public static CompoundTag item(String id) {
        // The count is a string tag, because tag turns every String into one.
        return nbt("id", id, "count", "1");
    }

    public static void writeDat(Path file, CompoundTag tag) throws IOException {
        Files.createDirectories(file.getParent());
        // Writes gzip-compressed NBT, the format that readDat reads back.
        NbtIo.writeCompressed(tag, file);
    }

    public static CompoundTag readDat(Path file) throws IOException {
        // No size limit is imposed while reading.
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** A region file holding the chunks in slots 0, 1, ... deflate-compressed. */
    public static void writeMca(Path file, CompoundTag... chunks) throws IOException {
        // 1024 location entries followed by 1024 timestamp entries fill the first two 4096-byte
        // sectors, so chunk data starts at sector 2.
        int[] header = new int[2048];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        int sector = 2;
        for (int i = 0; i < chunks.length; i++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(RegionFileVersion.VERSION_DEFLATE.wrap(data))) {
                NbtIo.write(chunks[i], out);
            }
            // Counts the sectors needed for the 4-byte length, the type byte and the data, rounded
            // up; 100 bytes of data give (100 + 5 + 4095) / 4096 = 1 sector.
            int sectors = (data.size() + 5 + 4095) / 4096;
            // The stored length counts the type byte as well as the data, and type 2 marks the
            // deflate compression used above.
            bodyOut.writeInt(data.size() + 1);
            bodyOut.writeByte(2);
            bodyOut.write(data.toByteArray());
            // Zero padding fills the rest of the chunk's last sector.
            bodyOut.write(new byte[sectors * 4096 - data.size() - 5]);
            // The location entry holds the start sector in the high 24 bits and the sector count
            // in the low 8, so a first chunk of one sector gives 2 << 8 | 1 = 513.
            header[i] = sector << 8 | sectors;
            // Each chunk gets a distinct timestamp.
            header[1024 + i] = 1700000000 + i;
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            for (int value : header) out.writeInt(value);
            out.write(body.toByteArray());
        }
    }

    /** The compression type and data of one chunk, as stored. */
    public static byte[] rawChunk(Path file, int slot) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Slot 0 at sector 2 gives offset 8192. The four bytes there are the length, which covers
        // the type byte and the data returned from offset + 4.
        int offset = (buffer.getInt(slot * 4) >>> 8) * 4096;
        return Arrays.copyOfRange(bytes, offset + 4, offset + 4 + buffer.getInt(offset));
    }

    public static CompoundTag readChunk(Path file, int slot) throws IOException {
        byte[] raw = rawChunk(file, slot);
        // The first byte picks the decompression, and the rest is the compressed NBT.
        RegionFileVersion version = RegionFileVersion.fromId(raw[0]);
        return NbtIo.read(new DataInputStream(version.wrap(new ByteArrayInputStream(raw, 1, raw.length - 1))));
    }

    public static List<String> strings(ListTag list, String key) {
        List<String> values = new ArrayList<>();
        // A missing key yields an empty string rather than failing.
        for (int i = 0; i < list.size(); i++) values.add(list.getCompound(i).getString(key));
        return values;
    }

    /** A world with data of the game, of the installed keptmod and of the removed oldmod. */
    public static Path makeWorld(Path gameDir, String name) throws IOException {
        Path world = gameDir.resolve("saves").resolve(name);
        // The lock file lets the backup test check that it is left out.
        write(world.resolve("session.lock"), "lock");
        // level.dat names one oldmod dimension among three, plus a forced-chunk entry for it.
        writeDat(world.resolve("level.dat"), nbt("Data", nbt(
                "WorldGenSettings", nbt("dimensions", nbt(
                        "minecraft:overworld", nbt("type", "minecraft:overworld"),
                        "oldmod:mining", nbt("type", "oldmod:mining"),
                        "keptmod:sky", nbt("type", "keptmod:sky"))),
                "ForcedChunks", nbt("minecraft:overworld", nbt(), "oldmod:mining", nbt()))));
        // Player data puts oldmod ids in every place the cleaner is checked on: inventory, a
        // chest's nested container, ender items, armor, hands, the body armor slot, effects (one
        // of them malformed) and the spawn dimension.
        writeDat(world.resolve("playerdata/p.dat"), nbt(
                "Inventory", list(item("minecraft:stone"), item("oldmod:gem"), item("keptmod:wand"),
                        nbt("id", "minecraft:chest", "components", nbt("minecraft:container",
                                list(nbt("slot", "0", "item", item("oldmod:gem")))))),
                "EnderItems", list(item("oldmod:ender"), item("minecraft:diamond")),
                "ArmorItems", list(item("oldmod:helmet")),
                "HandItems", list(item("oldmod:sword")),
                "body_armor_item", item("oldmod:horse_armor"),
                "active_effects", list(nbt("id", "minecraft:speed"), nbt("id", "oldmod:rage"), nbt("id", "Old:Rage")),
                "SpawnDimension", "oldmod:mining"));
        // The advancement and stats JSON mix vanilla, keptmod and oldmod keys, and DataVersion is
        // not an id.
        write(world.resolve("advancements/p.json"), "{\"minecraft:story/root\": {\"done\": true},"
                + " \"oldmod:first_gem\": {\"done\": true}, \"keptmod:adv\": {\"done\": true}, \"DataVersion\": 3955}");
        write(world.resolve("stats/p.json"), "{\"stats\": {\"minecraft:mined\": {\"minecraft:stone\": 5, \"oldmod:ore\": 3}}}");
        // Vanilla names, keptmod and kept_mod names, and oldmod names, each stored as a small
        // compressed tag.
        for (String data : List.of("idcounts", "raids", "raids_end", "random_sequences", "map_0", "command_storage_minecraft",
                "keptmod", "keptmod_storage", "kept_mod_storage", "oldmod", "oldmod_storage")) {
            writeDat(world.resolve("data/" + data + ".dat"), nbt("data", nbt("owner", data)));
        }
        // One objective uses a vanilla criterion and the other an oldmod one.
        writeDat(world.resolve("data/scoreboard.dat"), nbt("data", nbt("Objectives", list(
                nbt("Name", "kills", "CriteriaName", "minecraft.killed:minecraft.zombie"),
                nbt("Name", "old", "CriteriaName", "oldmod.custom:minecraft.x")))));
        for (String config : List.of("neoforge-server", "keptmod-server", "kept_mod-server", "oldmod-server")) {
            write(world.resolve("serverconfig/" + config + ".toml"), "a = 1\n");
        }
        write(world.resolve("oldmod.json"), "{}");
        write(world.resolve("keptmod.json"), "{}");
        write(world.resolve("icon.png"), "png");
        // A whole dimension folder belonging to oldmod.
        writeMca(world.resolve("dimensions/oldmod/mining/region/r.0.0.mca"), nbt("Status", "minecraft:full"));
        // Chunk 0 mixes oldmod, keptmod and vanilla blocks and block entities, with an oldmod item
        // inside a chest; chunk 1 has only vanilla dirt and should come through unchanged.
        writeMca(world.resolve("region/r.0.0.mca"),
                nbt("Status", "minecraft:full", "sections", list(nbt("block_states", nbt("palette",
                                list(nbt("Name", "minecraft:stone"), nbt("Name", "oldmod:ore"), nbt("Name", "keptmod:ore"))))),
                        "block_entities", list(nbt("id", "oldmod:machine"), nbt("id", "keptmod:box"),
                                nbt("id", "minecraft:chest", "Items", list(item("oldmod:gem"), item("minecraft:dirt"))))),
                nbt("Status", "minecraft:full", "sections", list(nbt("block_states", nbt("palette", list(nbt("Name", "minecraft:dirt")))))));
        // An entity chunk with one entity from each source.
        writeMca(world.resolve("entities/r.0.0.mca"), nbt("Entities", list(
                nbt("id", "minecraft:cow"), nbt("id", "oldmod:golem"), nbt("id", "keptmod:pet"))));
        return world;
    }

    public static void assertExists(Path world, String... paths) {
        // The path goes into the failure message, so a wrongly removed file is named.
        for (String path : paths) assertTrue(Files.exists(world.resolve(path)), path + " should stay");
    }
}
