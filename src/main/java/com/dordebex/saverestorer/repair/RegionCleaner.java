/*
 * Repairs a world's chunk region files by finding every .mca file under the region, entities and
 * poi folders, decoding each chunk, and rewriting only the files where a chunk changed. clean
 * walks the files in sorted path order and reports percent progress after each one. processMcaFile
 * reads the header and every chunk into ChunkRecord slots and runs cleanChunkNbt on each decoded
 * chunk. rewriteMcaFile then packs all slots into a temp file and moves it over the original.
 * Every loop polls RepairManager.isStopRequested, and a stop before the move leaves the original
 * file untouched.
 */
package com.dordebex.saverestorer.repair;

import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;
import com.dordebex.saverestorer.util.NbtWalker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Holds no state between calls, so each file is processed from scratch and a new instance per run
 * is enough.
 */
public class RegionCleaner {
    /**
     * The region format allocates space in 4096-byte sectors; the header takes the first two
     * sectors, one for locations and one for timestamps.
     */
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_BYTES = SECTOR_BYTES * 2;
    /**
     * Only .mca files whose direct parent folder has one of these names are processed, compared in
     * lower case.
     */
    private static final Set<String> MCA_PARENT_DIRS = Set.of("region", "entities", "poi");
    private static final Set<String> SKIPPED_DIRS = Set.of("datapacks", ".litesnap", "backups");

    /**
     * One chunk slot held between reading and rewriting: the raw compressed bytes are kept so
     * unchanged or unparseable chunks are copied back byte for byte, and modifiedNbt is set only
     * when isModified is true.
     */
    private static class ChunkRecord {
        int timestamp;
        boolean isModified;
        byte rawCompType;
        byte[] rawCompData;
        CompoundTag modifiedNbt;
    }

    /**
     * Processes files one at a time; an empty file list returns without calling progressUpdate at
     * all.
     */
    public void clean(File worldDir, CleanupContext context, BiConsumer<Integer, String> progressUpdate) {
        List<File> mcaFiles = collectMcaFiles(worldDir);

        if (mcaFiles.isEmpty()) return;

        // The configured replacement block is checked against the block registry once per run, so
        // every palette fix in every file uses the same id.
        ResourceLocation replaceId = ValidationUtil.normalize(SaveRestorerConfig.REPLACEMENT_BLOCK.get());
        if (!BuiltInRegistries.BLOCK.containsKey(replaceId)) {
            DebugLogger.logWarning("Invalid replacement block id: " + replaceId + ", fallback to minecraft:stone");
            replaceId = ResourceLocation.fromNamespaceAndPath("minecraft", "stone");
        }

        Path worldPath = worldDir.toPath().toAbsolutePath().normalize();
        int totalFiles = mcaFiles.size();
        DebugLogger.logInfo("Scanning MCA files in all dimensions: " + totalFiles);

        for (int fileIndex = 0; fileIndex < totalFiles; fileIndex++) {
            if (RepairManager.isStopRequested()) {
                DebugLogger.logWarning("Region cleaning stopped by user.");
                break;
            }

            File mcaFile = mcaFiles.get(fileIndex);
            // Path relative to the world folder, such as "DIM-1/region/r.0.0.mca", used both for
            // log messages and as the progress text.
            String displayName = worldPath.relativize(mcaFile.toPath().toAbsolutePath().normalize()).toString();
            try {
                processMcaFile(mcaFile, replaceId, context);
            } catch (Exception e) {
                DebugLogger.logFatal("Failed to process MCA file " + displayName + ": " + e.getMessage());
                e.printStackTrace();
            }
            // Percent of files done, truncated: after the 3rd of 8 files, 3/8 = 0.375, giving 37.
            progressUpdate.accept((int) (((double) (fileIndex + 1) / totalFiles) * 100), displayName);
        }
    }

    /**
     * Returns the matching files sorted by their path string, so runs visit files in the same
     * order.
     */
    private List<File> collectMcaFiles(File worldDir) {
        List<File> files = new ArrayList<>();
        Path root = worldDir.toPath().toAbsolutePath().normalize();
        try (Stream<Path> stream = Files.walk(root)) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mca"))
                .filter(path -> isMcaDataPath(root, path))
                .sorted(Comparator.comparing(Path::toString))
                .map(Path::toFile)
                .forEach(files::add);
        } catch (IOException | UncheckedIOException e) {
            DebugLogger.logWarning("Failed to collect MCA files: " + e.getMessage());
        }
        return files;
    }

    /**
     * Rejects a file if any component of its path below the world root, including its own name,
     * matches a skipped folder, in any letter case; for example "backups/region/r.0.0.mca" is
     * rejected while "DIM1/region/r.0.0.mca" is accepted.
     */
    private boolean isMcaDataPath(Path root, Path file) {
        Path relative = root.relativize(file.toAbsolutePath().normalize());
        for (Path part : relative) {
            if (SKIPPED_DIRS.contains(part.toString().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }

        Path parent = file.getParent();
        return parent != null
            && parent.getFileName() != null
            && MCA_PARENT_DIRS.contains(parent.getFileName().toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Reads the whole file first, then rewrites it only if some chunk changed, no stop was
     * requested and every non-empty header entry could be read.
     */
    private void processMcaFile(File mcaFile, ResourceLocation replaceId, CleanupContext context) throws IOException {
        long fileLength = mcaFile.length();
        // A file shorter than the two header sectors has no complete header and is left as is.
        if (fileLength < HEADER_BYTES) {
            DebugLogger.logWarning("Skip too small or corrupted MCA file: " + mcaFile.getName());
            return;
        }

        int[] locations = new int[1024];
        int[] timestamps = new int[1024];
        ChunkRecord[] records = new ChunkRecord[1024];
        boolean anyModified = false;
        // Set when a header entry points outside the file; the rewrite only copies slots it could
        // read, so such files are never rewritten.
        boolean unrecoverableRecord = false;

        try (RandomAccessFile raf = new RandomAccessFile(mcaFile, "r")) {
            byte[] header = new byte[HEADER_BYTES];
            raf.readFully(header);
            DataInputStream headerInput = new DataInputStream(new ByteArrayInputStream(header));

            for (int i = 0; i < 1024; i++) locations[i] = headerInput.readInt();
            for (int i = 0; i < 1024; i++) timestamps[i] = headerInput.readInt();

            for (int i = 0; i < 1024; i++) {
                if (RepairManager.isStopRequested()) {
                    break;
                }

                // Location entry: upper 3 bytes are the sector offset, lowest byte the sector count
                int loc = locations[i];
                // For example, loc 0x00000201 gives offset 2 and count 1, so the chunk starts at
                // byte 8192 and owns one sector.
                int offset = (loc >> 8) & 0xFFFFFF;
                int count = loc & 0xFF;

                // A zero offset or count marks an empty slot; it stays null in records and stays
                // empty after a rewrite.
                if (offset == 0 || count == 0) continue;
                long chunkOffset = offset * (long) SECTOR_BYTES;
                // Five bytes are needed to read the 4-byte length and the compression type byte.
                if (chunkOffset + 5L > fileLength) {
                    DebugLogger.logWarning("Chunk offset out of file bounds, skip rewriting file: " + mcaFile.getName());
                    unrecoverableRecord = true;
                    continue;
                }

                raf.seek(chunkOffset);
                int length = raf.readInt();
                // The length field counts the type byte and data but not itself, so one sector
                // allows at most 4092 bytes.
                int maxPayloadLength = count * SECTOR_BYTES - 4;
                if (length <= 0 || length > maxPayloadLength || chunkOffset + 4L + length > fileLength) {
                    DebugLogger.logWarning("Chunk payload length out of bounds, skip rewriting file: " + mcaFile.getName());
                    unrecoverableRecord = true;
                    continue;
                }

                byte compType = raf.readByte();
                // The length includes the compression type byte already read, hence length - 1
                // bytes of data.
                byte[] compData = new byte[length - 1];
                raf.readFully(compData);

                // Stored before decoding, so a chunk that fails to decode is still written back
                // unchanged.
                ChunkRecord record = new ChunkRecord();
                record.timestamp = timestamps[i];
                record.rawCompType = compType;
                record.rawCompData = compData;
                records[i] = record;

                CompoundTag nbt = decompress(compType, compData, i, mcaFile.getName());
                if (nbt == null) {
                    continue;
                }

                // cleanChunkNbt edits the tag in place, so the same object is kept for
                // recompression.
                if (cleanChunkNbt(nbt, replaceId, context)) {
                    record.isModified = true;
                    record.modifiedNbt = nbt;
                    anyModified = true;
                    context.chunksProcessed.incrementAndGet();
                }
            }
        }

        // With a stop or no changes, the file on disk is never touched.
        if (RepairManager.isStopRequested() || !anyModified) return;

        if (unrecoverableRecord) {
            DebugLogger.logWarning("Skip rewrite to avoid losing unreadable chunk records: " + mcaFile.getName());
            return;
        }

        rewriteMcaFile(mcaFile, records);
    }

    /**
     * Chunks are written back to back starting after the header, so the layout is rebuilt in slot
     * order rather than keeping the old offsets; the header is patched in afterwards.
     */
    private void rewriteMcaFile(File mcaFile, ChunkRecord[] records) throws IOException {
        File tmpFile = new File(mcaFile.getParentFile(), mcaFile.getName() + ".tmp");
        int[] newLocations = new int[1024];
        int[] newTimestamps = new int[1024];
        // Sectors 0 and 1 hold the header.
        int currentSector = 2;

        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)))) {
            // Placeholder header, filled in once all chunk positions are known
            output.write(new byte[HEADER_BYTES]);

            for (int i = 0; i < 1024; i++) {
                if (RepairManager.isStopRequested()) {
                    break;
                }

                ChunkRecord record = records[i];
                if (record == null) {
                    continue;
                }

                byte typeToWrite = record.rawCompType;
                byte[] dataToWrite = record.rawCompData;

                if (record.isModified) {
                    // Modified chunks are always recompressed with deflate, whatever compression
                    // they were read with.
                    byte[] compressed = compressModifiedNbt(record.modifiedNbt);
                    int modifiedSectors = sectorsNeeded(compressed.length);
                    // The sector count must fit in the header's single count byte, so 255 sectors
                    // is the ceiling; a larger result falls back to the original bytes.
                    if (modifiedSectors <= 255) {
                        typeToWrite = (byte) RegionFileVersion.VERSION_DEFLATE.getId();
                        dataToWrite = compressed;
                    } else {
                        DebugLogger.logWarning("Modified chunk is too large; keeping original chunk slot " + i);
                    }
                }

                int sectorsNeeded = sectorsNeeded(dataToWrite.length);
                if (sectorsNeeded > 255) {
                    DebugLogger.logWarning("Original chunk is too large for MCA header; skip chunk slot " + i);
                    continue;
                }

                // For example, a chunk starting at sector 5 and taking 2 sectors is stored as (5
                // << 8) | 2 = 0x502.
                newLocations[i] = (currentSector << 8) | (sectorsNeeded & 0xFF);
                newTimestamps[i] = record.timestamp;

                // Matches the length field read in processMcaFile: the type byte plus the data.
                int payloadLength = dataToWrite.length + 1;
                int totalBytes = 4 + payloadLength;
                output.writeInt(payloadLength);
                output.writeByte(typeToWrite);
                output.write(dataToWrite);

                // Pads to a sector boundary: 5000 data bytes give 5005 total bytes, 2 sectors, and
                // 8192 - 5005 = 3187 zero bytes.
                int padding = sectorsNeeded * SECTOR_BYTES - totalBytes;
                if (padding > 0) {
                    output.write(new byte[padding]);
                }

                currentSector += sectorsNeeded;
            }
        }

        // A stop during writing discards the temp file and leaves the original as it was.
        if (RepairManager.isStopRequested()) {
            Files.deleteIfExists(tmpFile.toPath());
            return;
        }

        // Slots that were null or skipped keep zero entries here, which marks them empty.
        try (RandomAccessFile headerWriter = new RandomAccessFile(tmpFile, "rw")) {
            headerWriter.seek(0);
            for (int newLocation : newLocations) {
                headerWriter.writeInt(newLocation);
            }
            for (int newTimestamp : newTimestamps) {
                headerWriter.writeInt(newTimestamp);
            }
        }

        try {
            Files.move(tmpFile.toPath(), mcaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            DebugLogger.logInfo("Rewrote cleaned MCA file: " + mcaFile.getName());
        } catch (IOException e) {
            // If the atomic replace fails, the original is deleted and the temp file renamed in
            // its place.
            DebugLogger.logWarning("Standard replace failed, trying delete/rename: " + mcaFile.getName() + " - " + e.getMessage());
            if (mcaFile.delete()) {
                if (!tmpFile.renameTo(mcaFile)) {
                    DebugLogger.logFatal("Failed to rename temp MCA file: " + tmpFile.getName());
                }
            } else {
                DebugLogger.logFatal("Original MCA file is locked: " + mcaFile.getName());
            }
        }
    }

    // Sectors for a chunk entry: 4-byte length + 1-byte compression type + data, rounded up
    private int sectorsNeeded(int compressedDataLength) {
        int payloadLength = compressedDataLength + 1;
        int totalBytes = 4 + payloadLength;
        return (totalBytes + SECTOR_BYTES - 1) / SECTOR_BYTES;
    }

    /**
     * The byte array is read only after the try block closes the streams, so the deflate output is
     * finished and flushed before it is copied.
     */
    private byte[] compressModifiedNbt(CompoundTag tag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (
            OutputStream compressed = RegionFileVersion.VERSION_DEFLATE.wrap(buffer);
            DataOutputStream nbtOutput = new DataOutputStream(compressed)
        ) {
            NbtIo.write(tag, nbtOutput);
        }
        return buffer.toByteArray();
    }

    private CompoundTag decompress(byte compType, byte[] compData, int index, String fileName) {
        // Read as unsigned, so the id is in the range 0 to 255.
        int versionId = Byte.toUnsignedInt(compType);
        RegionFileVersion version = RegionFileVersion.fromId(versionId);
        // Returning null leaves the record unmodified, so the raw bytes are written back as they
        // were.
        if (version == null) {
            DebugLogger.logWarning("未知的 MCA 压缩类型 " + versionId + " 位于文件 " + fileName + " 的第 " + index + " 槽位，跳过解析。");
            return null;
        }

        try (
            InputStream input = version.wrap(new ByteArrayInputStream(compData));
            DataInputStream nbtInput = new DataInputStream(input)
        ) {
            // No size limit is applied while reading, so large chunks are decoded fully.
            return NbtIo.read(nbtInput, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            DebugLogger.logWarning("解析 MCA NBT 失败，槽位: " + index + " 压缩类型: " + versionId + " 文件: " + fileName + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns whether anything changed. |= doesn't short-circuit, so every step runs even after an
     * earlier one reports a change.
     */
    private boolean cleanChunkNbt(CompoundTag nbt, ResourceLocation replaceId, CleanupContext context) {
        boolean modified = false;
        if (nbt.contains("Level", Tag.TAG_COMPOUND)) modified |= cleanChunkNbt(nbt.getCompound("Level"), replaceId, context);
        modified |= cleanModernBlockPalettes(nbt, replaceId, context);
        modified |= cleanNbtList(nbt, "block_entities", BuiltInRegistries.BLOCK_ENTITY_TYPE, context);
        modified |= cleanNbtList(nbt, "BlockEntities", BuiltInRegistries.BLOCK_ENTITY_TYPE, context);
        modified |= cleanNbtList(nbt, "TileEntities", BuiltInRegistries.BLOCK_ENTITY_TYPE, context);
        modified |= cleanNbtList(nbt, "entities", BuiltInRegistries.ENTITY_TYPE, context);
        modified |= cleanNbtList(nbt, "Entities", BuiltInRegistries.ENTITY_TYPE, context);
        modified |= cleanNestedItems(nbt, "block_entities", "BlockEntity", context);
        modified |= cleanNestedItems(nbt, "BlockEntities", "BlockEntity", context);
        modified |= cleanNestedItems(nbt, "TileEntities", "BlockEntity", context);
        modified |= cleanNestedItems(nbt, "entities", "Entity", context);
        modified |= cleanNestedItems(nbt, "Entities", "Entity", context);
        modified |= NbtWalker.scanAndCleanAll(nbt, "MCA", context);
        if (modified) nbt.putBoolean("isLightOn", false);
        return modified;
    }

    /**
     * Swaps bad entries in place instead of removing them, so the palette keeps its length and the
     * indices stored in the section's block data still point to the same slots.
     */
    private boolean cleanModernBlockPalettes(CompoundTag nbt, ResourceLocation replaceId, CleanupContext context) {
        if (!nbt.contains("sections", Tag.TAG_LIST)) return false;

        boolean modified = false;
        ListTag sections = nbt.getList("sections", Tag.TAG_COMPOUND);

        for (Tag value : sections) {
            CompoundTag section = (CompoundTag) value;
            if (!section.contains("block_states", Tag.TAG_COMPOUND)) continue;

            CompoundTag states = section.getCompound("block_states");
            if (!states.contains("palette", Tag.TAG_LIST)) continue;

            ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);

            for (int i = palette.size() - 1; i >= 0; i--) {
                CompoundTag blockInfo = palette.getCompound(i);
                String nameStr = blockInfo.getString("Name");
                ResourceLocation id = ResourceLocation.tryParse(nameStr);
                // A name that doesn't parse is always replaced; a parsed name is replaced only
                // when the registry check rejects it and the filter mode and list allow it.
                if (id == null
                    || (ValidationUtil.isInvalid(id, BuiltInRegistries.BLOCK)
                        && FilterUtil.shouldProcess(id, context.getFilterMode(), context.getFilterList()))) {

                    CompoundTag newBlock = new CompoundTag();
                    newBlock.putString("Name", replaceId.toString());
                    // The replacement has empty Properties, so the old block's state values are
                    // dropped.
                    newBlock.put("Properties", new CompoundTag());
                    palette.set(i, newBlock);

                    modified = true;
                    context.blocksFixed.incrementAndGet();
                    DebugLogger.logWarning("Replace invalid block [" + nameStr + "] with [" + replaceId + "]");
                }
            }
        }
        return modified;
    }

    /**
     * Items inside each entry are checked against the item registry by NbtWalker, with label
     * passed through as given.
     */
    private boolean cleanNestedItems(CompoundTag nbt, String key, String label, CleanupContext context) {
        if (!nbt.contains(key, Tag.TAG_LIST)) return false;
        boolean modified = false;
        ListTag entries = nbt.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (NbtWalker.scanAndClean(entry, BuiltInRegistries.ITEM, label, context)) modified = true;
        }
        return modified;
    }

    /**
     * Removes the whole entry when its id is rejected, using the same rule as the palette check.
     */
    private boolean cleanNbtList(CompoundTag nbt, String key, Registry<?> registry, CleanupContext context) {
        if (!nbt.contains(key, Tag.TAG_LIST)) return false;

        ListTag list = nbt.getList(key, Tag.TAG_COMPOUND);
        boolean changed = false;

        // Walks backwards so removing an entry doesn't shift the entries not yet visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag entry = list.getCompound(i);
            String idStr = entry.getString("id");
            ResourceLocation id = ResourceLocation.tryParse(idStr);

            boolean isInvalid = (id == null) || (ValidationUtil.isInvalid(id, registry) && FilterUtil.shouldProcess(id, context.getFilterMode(), context.getFilterList()));

            if (isInvalid) {
                list.remove(i);
                changed = true;
                // Only the entity lists update the entitiesRemoved counter; block entity removals
                // are logged but not counted.
                if ("entities".equals(key) || "Entities".equals(key)) {
                    context.entitiesRemoved
                        .incrementAndGet();
                }

                DebugLogger.logWarning("Remove invalid registry entry [" + idStr + "] from list: " + key);
            }
        }
        return changed;
    }
}
