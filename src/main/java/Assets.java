import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The loader: images by id, data files by id, recoloured PNGs, resource streams and the settings
 * record. Image id n is path + imageNames[n] + ".png", or path + n + ".png" when that name is empty
 * or n is past the table. Data id n is path + dataNames[n].
 */
public final class Assets {
    /** The number of kit colours a p-image carries, from palette entry 14 on. */
    private static final int kitColors = 4;

    static String path;
    static String[] imageNames;
    static String[] dataNames;
    static short[] dataSizes;
    static Image[] images;
    static byte[][] data;
    /** The file bytes of the p-images, kept so each call can recolour a fresh copy. */
    static byte[][] kitData;

    /**
     * Loading progress. While the two differ, MenuView draws the progress bar and holds back the
     * base screen, so only loads between loadLevel and finishLoading move loadedCount.
     */
    static int loadedCount;
    static int totalCount;
    static byte mode;

    /** The answer to the start-up question: true for the upper label, "Sound on". */
    static boolean firstChoice = true;
    static String[] choiceLabels = { "ENGLISH" };
    static int choiceIndex;
    static boolean showPressKey = true;
    static boolean blinkMenuItem;

    private static int[] crcTable;

    public static void init(String path, String[] imageNames, String[] dataNames, short[] dataSizes) {
        Assets.path = path;
        Assets.imageNames = imageNames;
        Assets.dataNames = dataNames;
        Assets.dataSizes = dataSizes;
        // Both tables hold 85 slots, so image and kit ids must lie in 0..84. A negative byte id
        // throws.
        images = new Image[85];
        data = new byte[dataNames.length][];
        kitData = new byte[85][];
    }

    /**
     * Returns image id, loading it first if it is not loaded.
     */
    public static Image image(byte id) {
        if (images[id] == null) {
            String name = "";
            if (id < imageNames.length) {
                name = imageNames[id];
            }
            if (name.length() == 0) {
                name = String.valueOf(id);
            }
            try {
                // If this throws, the slot stays null, null is returned and the next call tries
                // again.
                images[id] = Image.createImage(path + name + ".png");
                countStep();
            } catch (Exception e) {
            }
        }
        return images[id];
    }

    public static void unload(byte id) {
        // The next image(id) call reloads it and counts another loading step.
        images[id] = null;
    }

    /**
     * Loads the images paint may need at any time: the loading label and bar, and the window tiles.
     */
    public static void loadCommon() {
        image((byte) 0);
        image((byte) 1);
        image((byte) 8);
    }

    public static void loadLevel(int total) {
        totalCount = total;
        loadedCount = 0;
    }

    public static void finishLoading() {
        loadedCount = totalCount;
    }

    private static void countStep() {
        // Capped so loads outside a level never push loadedCount past totalCount.
        if (loadedCount < totalCount) {
            loadedCount++;
        }
    }

    public static void setMode(byte m) {
        mode = m;
    }

    /**
     * Returns the bytes of data file id, read once and kept.
     */
    public static byte[] getData(byte id) {
        if (data[id] == null) {
            // dataSizes only sets the initial buffer size. On a failed read the slot stays null
            // and is retried on the next call.
            data[id] = readAll(path + dataNames[id], dataSizes[id]);
        }
        return data[id];
    }

    /**
     * Creates an image from PNG data file id with palette entry 1 set to rgb.
     */
    public static Image getRecoloredImage(byte id, byte[] rgb) {
        // Works on a copy so the cached bytes in data stay unchanged for later calls.
        byte[] png = copy(getData(id));
        setPalette(png, 1, rgb);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Creates a new image from path + id + ".png" with palette entries 1..13 set to s1, the kit
     * colours from entry 14 to s2 and the next kitColors entries to s3. A null array leaves its
     * entries as they are.
     */
    public static Image getKitImage(byte id, byte[] s1, byte[] s2, byte[] s3) {
        if (kitData[id] == null) {
            kitData[id] = readAll(path + id + ".png", 256);
        }
        byte[] png = copy(kitData[id]);
        if (s1 != null) {
            setPalette(png, 1, s1);
        }
        if (s2 != null) {
            setPalette(png, 14, s2);
        }
        if (s3 != null) {
            setPalette(png, 14 + kitColors, s3);
        }
        Image img = Image.createImage(png, 0, png.length);
        // Unlike getRecoloredImage, every call here counts a loading step, even when the bytes
        // were cached.
        countStep();
        return img;
    }

    public static InputStream openStream(String name) {
        return Assets.class.getResourceAsStream(path + name);
    }

    /**
     * Returns record 1 of the store, or null when it cannot be read.
     */
    public static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes data as record 1 of the store, creating the store if needed.
     */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so the first record added to an empty store is record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static byte[] readAll(String name, int size) {
        try {
            // A missing resource gives a null stream. The read then throws and null is returned.
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] copy(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    /**
     * Writes rgb (3 bytes per entry) into the PLTE chunk from the given entry on, never past the
     * chunk, and recomputes the chunk's CRC.
     */
    private static void setPalette(byte[] png, int entry, byte[] rgb) {
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                int start = pos + 8 + 3 * entry;
                // Only the bytes left in the chunk after entry are written. A 48-byte PLTE (16
                // entries) with entry 14 takes just 6 bytes of a 12-byte rgb.
                int count = Math.min(rgb.length, length - 3 * entry);
                if (count > 0) {
                    System.arraycopy(rgb, 0, png, start, count);
                }
                // The CRC covers the chunk type and data, length + 4 bytes, and is stored
                // big-endian right after the data.
                int crc = crc32(png, pos + 4, length + 4);
                png[pos + 8 + length] = (byte) (crc >>> 24);
                png[pos + 9 + length] = (byte) (crc >>> 16);
                png[pos + 10 + length] = (byte) (crc >>> 8);
                png[pos + 11 + length] = (byte) crc;
                return;
            }
            // Skips the 4 length, 4 type and 4 CRC bytes plus the data.
            pos += length + 12;
        }
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
    }

    /**
     * CRC-32 as PNG uses it: polynomial 0xEDB88320, initial value and final complement 0xFFFFFFFF.
     */
    private static int crc32(byte[] b, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // >>> binds tighter than ^, so this is 0xEDB88320 ^ (c >>> 1).
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The & 0xff drops the sign extension of b[i] before it is used as an index.
            c = crcTable[(c ^ b[i]) & 0xff] ^ c >>> 8;
        }
        return ~c;
    }
}
