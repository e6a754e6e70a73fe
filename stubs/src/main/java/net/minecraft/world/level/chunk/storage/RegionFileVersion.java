/*
 * Knows only gzip, deflate and none, so fromId gives null for the game's LZ4 type, id 4.
 */
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the game's chunk compression types in region files: 1 gzip, 2 deflate (zlib), 3 none.
 */
public enum RegionFileVersion {
    VERSION_GZIP(1),
    VERSION_DEFLATE(2),
    VERSION_NONE(3);

    private final int id;

    RegionFileVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** Null when the id is unknown. */
    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion version : values()) {
            if (version.id == id) return version;
        }
        return null;
    }

    public InputStream wrap(InputStream input) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPInputStream(input);
            case VERSION_DEFLATE -> new InflaterInputStream(input);
            case VERSION_NONE -> input;
        };
    }

    public OutputStream wrap(OutputStream output) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPOutputStream(output);
            case VERSION_DEFLATE -> new DeflaterOutputStream(output);
            case VERSION_NONE -> output;
        };
    }
}
