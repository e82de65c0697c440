/*
 * Loads the shipped archives and hand-built ones through Assets, one record a call, and checks the
 * labels, shared data and sprite sheets they fill in. Each built archive holds one sheet record: a
 * header, a mapping, an optional palette chunk, then a zlib stream whose one stored deflate block
 * carries palette-index rows. The archive is written into the test classes folder and read back
 * from the classpath, and each test's sheet fills its own sprite slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static unnamed.Host.pixel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    static GameScreen game;
    static Assets assets;

    @BeforeClass
    public static void setUp() {
        Host.start(360, 640).xConst();
        game = GameScreen.getInstance();
        assets = game.assets;
        game.loadResources();
    }

    // Loads an archive as the loading state does, one record a call; true comes with the last.
    static void load(String name) {
        assets.loadRecords(name, 0);
        for (int i = 1; i < assets.recordCount; i++) {
            assertFalse(assets.readNextRecord());
        }
        assertEquals(true, assets.readNextRecord());
    }

    @Test
    public void theShippedArchivesLoad() {
        for (int i = 0; i < game.resourceNames.length; i++) {
            load(game.resourceNames[i]);
        }
        StringBuffer[] labels = game.labelText[0];
        assertEquals(137, labels.length);
        assertEquals(150, labels[55].length());
        assertEquals(3, labels[71].length());
        assertEquals(629, game.resourceData[0].length);
        assertEquals(100, game.resourceData[0][157]);
        assertEquals(100, game.resourceData[1][0]);
        assertEquals(-100, game.resourceData[1][314]);
        int[] slots = {53, 58, 60, 64, 65, 66, 67, 69, 71, 72, 73, 80, 81, 82, 83, 84, 86, 87, 88, 89, 90, 91, 92, 93, 94};
        for (int i = 0; i < slots.length; i++) {
            assertNotNull("sprite " + slots[i], game.sprites[slots[i]].images[0]);
        }
        assertEquals(3, game.sprites[53].frameCount());
        assertEquals(95, game.sprites[94].frameCount());
        // Fields 6 and 7 are width and height, so frame 95 of sheet 94 is 10 by 14; fields 0 and 2
        // are a frame's x and y.
        assertEquals(10, game.sprites[94].get(6, 95));
        assertEquals(14, game.sprites[94].get(7, 95));
        assertEquals(10, game.sprites[94].get(0, 17));
        assertEquals(14, game.sprites[94].get(2, 16));
        assertEquals(12, game.sprites[86].width);
        assertNotNull(game.midi);
    }

    @Test
    public void aMissingArchiveNeverEndsLoading() {
        assets.loadRecords("/missing.dat", 0);
        // A missing archive gives false on every call, so a loader waiting for true never
        // finishes.
        assertFalse(assets.readNextRecord());
        assertFalse(assets.readNextRecord());
    }

    static final int[] PALETTE = {0x102030, 0x405060, 0x708090, 0xA0B0C0};
    // Two frames of 2x2 in a 4x2 sheet, one palette index a pixel.
    static final byte[] ROWS = {0, 0, 1, 2, 3, 0, 1, 1, 2, 2};

    /**
     * Builds a PNG chunk: big-endian length, four-letter type, data, then a CRC-32 over type and
     * data, which start at byte 4 and run 4 + length bytes.
     */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray(), 4, 4 + data.length);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    // A sheet record as the rebuild reads it: header, then the palette (unless shared), then the
    // stored zlib stream of the pixel rows.
    static void writeArchive(int slot, int imageFlags, byte[] palette, byte[] mapping) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header length counts 12 fixed bytes, the ten below plus the palette length, and the
        // mapping.
        out.writeShort(12 + mapping.length);
        out.write(new byte[] {0, (byte) slot, 0, 4, 0, 2, 2, 1, (byte) imageFlags, 8});
        out.writeShort(palette.length);
        out.write(mapping);
        out.write(palette);
        // The zlib header is followed by one final stored deflate block, then its length and that
        // length's ones' complement in little-endian: 10, 0 and ~10, 0xFF, since the rows are
        // under 256 bytes.
        out.write(new byte[] {0x78, 0x01, 1, (byte) ROWS.length, 0, (byte) ~ROWS.length, (byte) 0xFF});
        out.write(ROWS);
        Adler32 adler = new Adler32();
        adler.update(ROWS);
        // zlib ends with the big-endian Adler-32 of the uncompressed rows.
        out.writeInt((int) adler.getValue());
        byte[] record = bytes.toByteArray();
        DataOutputStream archive = new DataOutputStream(new FileOutputStream(
                new File(new File(ResourcesTest.class.getResource("/").getFile()), "sheet.dat")));
        archive.writeInt(5);
        archive.writeByte(1);
        archive.writeInt(record.length);
        archive.write(record);
        archive.close();
        load("/sheet.dat");
    }

    static byte[] palette() throws IOException {
        byte[] colours = new byte[12];
        for (int i = 0; i < 12; i++) {
            // Splits each 0xRRGGBB colour into three bytes, red first, with i % 3 choosing shift
            // 16, 8 or 0; for example, i = 4 takes 0x405060 >> 8 and keeps the low byte, 0x50.
            colours[i] = (byte) (PALETTE[i / 3] >> (16 - i % 3 * 8));
        }
        return chunk("PLTE", colours);
    }

    @Test
    public void aStoredSheetIsRebuiltAndMirrored() throws IOException {
        writeArchive(98, 0x40, palette(), new byte[] {0});
        Draw sheet = game.sprites[98];
        assertEquals(4, sheet.images[0].getWidth());
        assertEquals(2, sheet.images[0].getHeight());
        for (int i = 0; i < 8; i++) {
            // Pixel (c, r) is at ROWS index r * 5 + 1 + c, past each row's leading filter byte: i
            // = 5 gives c 1, r 1, index 7, palette 1. The mirrored picture holds each row
            // reversed, so column c matches column 3 - c.
            assertEquals(PALETTE[ROWS[i / 4 * 5 + 1 + i % 4]], pixel(sheet.images[0], i % 4, i / 4));
            assertEquals(pixel(sheet.images[0], i % 4, i / 4), pixel(sheet.images[1], 3 - i % 4, i / 4));
        }
        // Frame 0 drawn mirrored, and frame 1 as it is.
        ImageLoader picture = ImageLoader.create(20, 20);
        // Mirrored frame 0 takes sheet columns 0..1 from the mirrored picture, so (0, 0) gets
        // column 1's PALETTE[1] and (1, 0) gets PALETTE[0].
        sheet.drawFrame(picture.getSurface(), 0, 0, 0, 1, 0);
        // Unmirrored frame 1 is sheet columns 2..3, placed from x 10.
        sheet.draw(picture.getSurface(), 10, 0, 1, 0);
        assertEquals(PALETTE[1], pixel(picture, 0, 0));
        assertEquals(PALETTE[0], pixel(picture, 1, 0));
        assertEquals(PALETTE[2], pixel(picture, 10, 0));
        assertEquals(PALETTE[3], pixel(picture, 11, 0));
    }

    @Test
    public void aSheetWithFlag32TakesTheSharedChunks() throws IOException {
        // The palette and a tRNS chunk of four 0xFF alphas go into the shared slots, so the sheet
        // record itself carries no palette.
        game.resourceData[0] = palette();
        game.resourceData[1] = chunk("tRNS", new byte[] {-1, -1, -1, -1});
        writeArchive(97, 32, new byte[0], new byte[] {0});
        assertEquals(PALETTE[3], pixel(game.sprites[97].images[0], 3, 0));
    }

    @Test
    public void anExtendedMappingDrawsOffsetsAndLayers() throws IOException {
        // Two frames of one entry: frame 0 is sheet frame 0 moved by (1, 1), with the sheet itself
        // as a layer at (6, 0) showing its running animation; frame 1 (high bit: no attributes) is
        // sheet frame 1. The animation starts at frame 1.
        writeArchive(96, 0, palette(), new byte[] {1 | 4, 2, 2, 0, (byte) 0xE1, 1, 1, 96, 6, 0, -1, (byte) 0x81, 1});
        Draw sheet = game.sprites[96];
        assertEquals(1, sheet.frameCount());
        assertEquals(1, sheet.frame);
        ImageLoader picture = ImageLoader.create(20, 20);
        // The background goes down first, so (0, 0), which the moved frame does not cover, reads
        // 0.
        assets.renderBackground(20, 20, 0, picture.getSurface());
        sheet.draw(picture.getSurface(), 0, 0, 0, 0);
        assertEquals(0, pixel(picture, 0, 0));
        assertEquals(PALETTE[0], pixel(picture, 1, 1));
        // The layer at (6, 0) shows the running frame 1, sheet columns 2..3.
        assertEquals(PALETTE[2], pixel(picture, 6, 0));
        assertEquals(PALETTE[3], pixel(picture, 7, 0));
    }

    @Test
    public void checksumsAreTheStandardOnes() {
        byte[] data = "123456789".getBytes();
        // These are the well-known check values of CRC-32 and Adler-32 for "123456789".
        assertEquals(0xCBF43926, assets.crc32(data, 0, 9));
        assertEquals(0x091E01DE, assets.adler32(data, 0, 9));
    }
}
