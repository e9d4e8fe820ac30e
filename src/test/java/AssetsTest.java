/*
 * Drives the asset loader through its statics and checks what each call leaves behind: whether an
 * image is cached, whether the step counter moves, what palette a recoloured copy carries, and
 * what the record store holds. The image test runs inside MatchRulesTest.held so the game thread
 * does not load while the counters are changed. Its finally block restores the cache, the counts
 * and the path. The other tests build inputs with the helpers at the end: rgb packs colours into
 * palette bytes and indexedStrip makes a PNG with a known palette. pixel and row read the results
 * back as ARGB.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loader on the running device: the image cache and the loading steps, the palette rewrite of
 * fonts and kits, and the settings record. The game thread is held while the shared state is
 * changed, and that state is put back afterwards.
 */
public class AssetsTest {
    @BeforeClass
    public static void startGame() {
        // Starts the game once for the whole class and brings it to the main menu before any test
        // runs.
        GameHarness.toMainMenu();
    }

    @Test
    public void imagesLoadOnceAndOnlyRealLoadsCountAStepWithinTheLoadingWindow() {
        MatchRulesTest.held(() -> {
            byte named = 47;
            byte unnamed = 0;
            byte pastTable = 70;
            // Kept so the finally block can put the cache, counters and path back for the tests
            // that follow.
            Image[] saved = Assets.images.clone();
            int savedLoaded = Assets.loadedCount;
            int savedTotal = Assets.totalCount;
            String savedPath = Assets.path;
            try {
                // Unloading first makes each image call below a real load, whatever earlier tests
                // cached.
                Assets.unload(named);
                Assets.unload(unnamed);
                Assets.unload(pastTable);
                // A window of four steps: the count goes 1, 3, then 4 with kit 83, and stays 4
                // although the image load and kit 84 after it are real loads too.
                Assets.loadLevel(4);
                assertEquals(0, Assets.loadedCount);
                Image first = Assets.image(named);
                assertNotNull(first);
                assertEquals(1, Assets.loadedCount);
                assertSame("cached", first, Assets.image(named));
                assertEquals("a cached image is no step", 1, Assets.loadedCount);

                // A name "" and an id past the name table load <id>.png.
                assertNotNull(Assets.image(unnamed));
                assertNotNull(Assets.image(pastTable));
                assertEquals(3, Assets.loadedCount);

                Assets.unload(named);
                // With the path at a missing folder the load fails, returns null and counts no
                // step.
                Assets.path = "/missing/";
                assertNull(Assets.image(named));
                assertEquals("a failed load is no step", 3, Assets.loadedCount);
                Assets.path = savedPath;

                Assets.getKitImage((byte) 83, null, null, null);
                assertEquals("a kit image is a step", 4, Assets.loadedCount);
                Assets.image(named);
                Assets.getKitImage((byte) 84, null, null, null);
                assertEquals("never past the total", 4, Assets.loadedCount);

                // finishLoading raises loadedCount to the total of 9; a later load outside the
                // window must move neither count.
                Assets.loadLevel(9);
                Assets.finishLoading();
                assertEquals(9, Assets.loadedCount);
                Assets.unload(named);
                Assets.image(named);
                assertEquals("loads outside a window keep the counts equal", 9, Assets.loadedCount);
                assertEquals(9, Assets.totalCount);
            } finally {
                Assets.path = savedPath;
                System.arraycopy(saved, 0, Assets.images, 0, saved.length);
                Assets.loadedCount = savedLoaded;
                Assets.totalCount = savedTotal;
            }
        });
    }

    @Test
    public void recolouringWritesThePaletteOfAFreshCopy() throws Exception {
        // Font sheet: entry 1 is the glyph colour.
        byte[] font = resource("lfont");
        int[] glyph = pixelOfIndex(font, 1);
        // Both calls recolour from the cached bytes; had the first patched them in place, the byte
        // comparison below would fail.
        Image red = Assets.getRecoloredImage((byte) 0, rgb(0xC01020));
        Image blue = Assets.getRecoloredImage((byte) 0, rgb(0x2040E0));
        assertEquals(0xFFC01020, pixel(red, glyph[0], glyph[1]));
        assertEquals("the second colour is drawn on unpatched bytes", 0xFF2040E0, pixel(blue, glyph[0], glyph[1]));
        assertArrayEquals("cached font bytes", font, Assets.getData((byte) 0));

        // Kit image: pixel i of a made image has palette entry i; 20 entries, so s3 is cut at the chunk end.
        byte id = 66;
        // Twenty entries: entry 0 is kept, s1 fills 1..13, s2 fills 14..17, and only the first two
        // colours of s3 fit, in 18 and 19.
        byte[] png = indexedStrip(20);
        byte[] copy = png.clone();
        int[] s1 = new int[13];
        for (int i = 0; i < 13; i++) {
            // A different colour for each entry, e.g. i = 0 gives 0x410203, so a shifted slot
            // would show.
            s1[i] = 0x010203 * (i + 1) + 0x400000;
        }
        int[] s2 = {0xA00001, 0xA00002, 0xA00003, 0xA00004};
        int[] s3 = {0xB00001, 0xB00002, 0xB00003, 0xB00004};
        try {
            // The strip is put in kit slot 66 for this test; the finally block clears the slot.
            Assets.kitData[id] = png;
            int[] all = row(Assets.getKitImage(id, rgb(s1), rgb(s2), rgb(s3)), 20);
            int[] expected = new int[20];
            expected[0] = stripColor(0);
            System.arraycopy(s1, 0, expected, 1, 13);
            System.arraycopy(s2, 0, expected, 14, 4);
            System.arraycopy(s3, 0, expected, 18, 2);
            assertArrayEquals(opaque(expected), all);

            // A null colour set leaves its entries untouched, so only entries 14..17 differ from
            // the strip.
            int[] kitOnly = row(Assets.getKitImage(id, null, rgb(s2), null), 20);
            for (int i = 0; i < 20; i++) {
                expected[i] = i >= 14 && i < 18 ? s2[i - 14] : stripColor(i);
            }
            assertArrayEquals("null leaves its entries", opaque(expected), kitOnly);
            // The stored bytes must still equal the untouched copy, because each palette is
            // written into a fresh copy.
            assertArrayEquals("cached kit bytes", copy, Assets.kitData[id]);
        } finally {
            Assets.kitData[id] = null;
        }

        // The shirt icon as MenuView makes it: the placeholder shirt is entry 14.
        Image shirt = Assets.getKitImage((byte) 84, null, rgb(s2), null);
        // Pixel (7, 7) of kit 84 uses entry 14, the first entry of the second set, so it takes
        // s2[0].
        assertEquals(0xFF000000 | s2[0], pixel(shirt, 7, 7));
    }

    @Test
    public void theRecordIsSavedOverwrittenAndMissingStoresReadAsNull() throws Exception {
        String name = "T2REC";
        try {
            // Saving twice under one name must replace the data and leave one record, not two.
            Assets.saveRecord(name, new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {1, 2, 3}, readAll(Assets.openRecord(name)));
            Assets.saveRecord(name, new byte[] {9, 8});
            assertArrayEquals(new byte[] {9, 8}, readAll(Assets.openRecord(name)));
            RecordStore store = RecordStore.openRecordStore(name, false);
            assertEquals("one record", 1, store.getNumRecords());
            store.closeRecordStore();
        } finally {
            // Deleting the store lets a later run start without it.
            RecordStore.deleteRecordStore(name);
        }
        // A missing store reads as null, and the listing check shows that reading does not create
        // it.
        assertNull(Assets.openRecord("T2NONE"));
        String[] stores = RecordStore.listRecordStores();
        assertFalse("reading creates no store", stores != null && Arrays.asList(stores).contains("T2NONE"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        assertNotNull(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws Exception {
        return readAll(AssetsTest.class.getResourceAsStream("/resources/" + name));
    }

    /** Where the PNG has a pixel of palette entry index, as {x, y}. */
    private static int[] pixelOfIndex(byte[] png, int index) throws Exception {
        // On an indexed raster, band 0 holds the palette index, not the colour.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRaster().getSample(x, y, 0) == index) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no pixel of entry " + index);
    }

    private static int stripColor(int i) {
        // Red is 10i, green 200 - i and blue 3i; e.g. i = 2 gives 0x14C606. Every channel stays
        // within one byte for the 20 entries used.
        return i * 10 << 16 | 200 - i << 8 | i * 3;
    }

    /** An 8-bit indexed PNG, entries wide and 1 high, whose pixel i has entry i of colour stripColor(i). */
    private static byte[] indexedStrip(int entries) throws Exception {
        byte[] r = new byte[entries];
        byte[] g = new byte[entries];
        byte[] b = new byte[entries];
        for (int i = 0; i < entries; i++) {
            r[i] = (byte) (stripColor(i) >> 16);
            g[i] = (byte) (stripColor(i) >> 8);
            b[i] = (byte) stripColor(i);
        }
        // The colour model has exactly entries colours, so the strip's palette is that long.
        BufferedImage image = new BufferedImage(entries, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, entries, r, g, b));
        for (int i = 0; i < entries; i++) {
            // Pixel i takes entry i, so row() reads the palette back in order.
            image.getRaster().setSample(i, 0, 0, i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] rgb(int... colors) {
        // Three bytes per colour, red first; any top byte is dropped.
        byte[] bytes = new byte[3 * colors.length];
        for (int i = 0; i < colors.length; i++) {
            bytes[3 * i] = (byte) (colors[i] >> 16);
            bytes[3 * i + 1] = (byte) (colors[i] >> 8);
            bytes[3 * i + 2] = (byte) colors[i];
        }
        return bytes;
    }

    private static int[] opaque(int[] colors) {
        int[] argb = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The images are read back with full alpha, so expected colours need 0xFF on top.
            argb[i] = 0xFF000000 | colors[i];
        }
        return argb;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    private static int[] row(Image image, int width) {
        int[] argb = new int[width];
        image.getRGB(argb, 0, width, 0, 0, width, 1);
        return argb;
    }
}
