package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Stand-in for the game's NBT reader and writer. The binary format is read and written by
 * adventure-nbt; this class only turns its immutable tags into the mutable tree and back.
 */
public class NbtIo {
    private static final List<BinaryTagType<?>> TYPES = List.of(BinaryTagTypes.END, BinaryTagTypes.BYTE,
            BinaryTagTypes.SHORT, BinaryTagTypes.INT, BinaryTagTypes.LONG, BinaryTagTypes.FLOAT, BinaryTagTypes.DOUBLE,
            BinaryTagTypes.BYTE_ARRAY, BinaryTagTypes.STRING, BinaryTagTypes.LIST, BinaryTagTypes.COMPOUND,
            BinaryTagTypes.INT_ARRAY, BinaryTagTypes.LONG_ARRAY);

    /** Throws IOException for a file that is not gzip. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        // The accounter is not used in this stub, so reads have no size limit, while the game's
        // reader throws once a read passes the accounter's quota.
        return (CompoundTag) fromBinary(BinaryTagIO.unlimitedReader().read(path, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) toBinary(tag), path, BinaryTagIO.Compression.GZIP);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return (CompoundTag) fromBinary(BinaryTagIO.unlimitedReader().read(input));
    }

    /**
     * The accounter is ignored here as well, so no quota is enforced.
     */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        return read(input);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) toBinary(tag), output);
    }

    private static Tag fromBinary(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            CompoundTag result = new CompoundTag();
            for (String key : compound.keySet()) result.put(key, fromBinary(compound.get(key)));
            return result;
        }
        if (tag instanceof ListBinaryTag list) {
            ListTag result = new ListTag(list.elementType().id());
            for (BinaryTag element : list) result.add(fromBinary(element));
            return result;
        }
        if (tag instanceof StringBinaryTag string) return new StringTag(string.value());
        return new OpaqueTag(tag);
    }

    private static BinaryTag toBinary(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            for (String key : compound.getAllKeys()) builder.put(key, toBinary(compound.get(key)));
            return builder.build();
        }
        if (tag instanceof ListTag list) {
            List<BinaryTag> elements = list.stream().map(NbtIo::toBinary).toList();
            return ListBinaryTag.listBinaryTag(TYPES.get(list.getElementType()), elements);
        }
        if (tag instanceof StringTag string) return StringBinaryTag.stringBinaryTag(string.getAsString());
        return ((OpaqueTag) tag).value();
    }
}
