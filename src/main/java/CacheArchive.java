import java.io.IOException;

/**
 * Archives kept on disk in 520-byte sectors of the data file, found through the index file. The
 * index file holds 6 bytes per id: the length and the first sector (3 bytes each). Each sector
 * holds an 8-byte header (id, part number, next sector, store index) and up to 512 bytes of the
 * archive. Sector 0 is never used, so 0 marks the end of a chain.
 */
final class CacheArchive {
    private final int index;
    private final CacheFile data;
    private final CacheFile indexFile;
    private final int maxSize;

    CacheArchive(int index, CacheFile data, CacheFile indexFile, int maxSize) {
        this.index = index;
        this.data = data;
        this.indexFile = indexFile;
        this.maxSize = maxSize;
    }

    /**
     * The bytes stored under id, or null when there are none or a sector does not belong to them.
     */
    final synchronized byte[] get(int id) {
        byte[] buffer = SineTables.buffer;
        try {
            if (indexFile.getLength(-126) < 6L * id + 6) {
                return null;
            }
            indexFile.seek((byte) -39, 6L * id);
            indexFile.readBytes(25962, buffer, 6, 0);
            int length = medium(buffer, 0);
            int sector = medium(buffer, 3);
            if (length > maxSize || !valid(sector)) {
                return null;
            }
            byte[] bytes = new byte[length];
            for (int part = 0, done = 0; done < length; part++) {
                if (!valid(sector)) {
                    return null;
                }
                int count = Math.min(length - done, 512);
                data.seek((byte) -39, 520L * sector);
                data.readBytes(25962, buffer, count + 8, 0);
                if (!header(buffer, id, part)) {
                    return null;
                }
                ArrayUtil.copy(buffer, 8, bytes, done, count);
                done += count;
                sector = medium(buffer, 4);
            }
            return bytes;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Stores length bytes under id, over the sectors id already has where they are sound, else in
     * new sectors at the end of the data file.
     */
    final synchronized boolean put(int id, byte[] bytes, int length) {
        return put(id, bytes, length, true) || put(id, bytes, length, false);
    }

    private boolean put(int id, byte[] bytes, int length, boolean reuse) {
        byte[] buffer = SineTables.buffer;
        try {
            int sector;
            if (reuse) {
                if (indexFile.getLength(-126) < 6L * id + 6) {
                    return false;
                }
                indexFile.seek((byte) -39, 6L * id);
                indexFile.readBytes(25962, buffer, 6, 0);
                sector = medium(buffer, 3);
                if (!valid(sector)) {
                    return false;
                }
            } else {
                sector = Math.max(1, sectors());
            }
            putMedium(buffer, 0, length);
            putMedium(buffer, 3, sector);
            indexFile.seek((byte) -39, 6L * id);
            indexFile.writeBytes(0, 6, buffer, -10846);
            for (int part = 0, done = 0; done < length; part++) {
                int count = Math.min(length - done, 512);
                int next = 0;
                if (reuse) {
                    data.seek((byte) -39, 520L * sector);
                    data.readBytes(25962, buffer, 8, 0);
                    if (!header(buffer, id, part)) {
                        return false;
                    }
                    next = medium(buffer, 4);
                    if (!valid(next)) {
                        next = 0;
                    }
                }
                if (done + count < length && next == 0) {
                    next = reuse ? sectors() : sector + 1;
                    reuse = false;
                }
                buffer[0] = (byte) (id >> 8);
                buffer[1] = (byte) id;
                buffer[2] = (byte) (part >> 8);
                buffer[3] = (byte) part;
                putMedium(buffer, 4, done + count < length ? next : 0);
                buffer[7] = (byte) index;
                ArrayUtil.copy(bytes, done, buffer, 8, count);
                data.seek((byte) -39, 520L * sector);
                data.writeBytes(0, count + 8, buffer, -10846);
                done += count;
                sector = next;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** The number of sectors the data file reaches into. */
    private int sectors() throws IOException {
        return (int) ((data.getLength(-126) + 519) / 520);
    }

    private boolean valid(int sector) throws IOException {
        return sector > 0 && sector < sectors();
    }

    private boolean header(byte[] buffer, int id, int part) {
        return ((buffer[0] & 0xff) << 8 | buffer[1] & 0xff) == id && ((buffer[2] & 0xff) << 8 | buffer[3] & 0xff) == part
                && (buffer[7] & 0xff) == index;
    }

    private static int medium(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 16 | (buffer[offset + 1] & 0xff) << 8 | buffer[offset + 2] & 0xff;
    }

    private static void putMedium(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 16);
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) value;
    }
}
