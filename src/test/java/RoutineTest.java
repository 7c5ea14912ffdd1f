import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The 0xF0 built-in routines, reached by "call R; hlt" with F0 at R, through decodeFrame(). */
class RoutineTest {
    private static final byte[] MEMORY = Machine.MEMORY;
    private static final int SCREEN = 655360;
    private static final int SEGMENT = 2003344;
    // registers[18..22]: column entries, masks, the textures' own columns, column offsets, patches
    private static final int[] TEXTURE_TABLES = {0x620000, 0x620200, 0x620300, 0x620400, 0x620600};

    @BeforeEach
    void reset() {
        Machine.reset();
        Arrays.fill(MEMORY, SCREEN, SCREEN + 320 * 200, (byte) 0);
        MEMORY[100] = 100;
    }

    /** Runs "call entry; hlt" from Machine.CODE with F0 at entry; the routine is (entry + 1) & 0xff. */
    private static void callBuiltIn(int entry) {
        MEMORY[entry] = (byte) 0xF0;
        Machine.load(Machine.CODE, "E8");
        Machine.write(Machine.CODE + 1, entry - (Machine.CODE + 5));
        Machine.load(Machine.CODE + 5, "F4");
        Machine.call(Machine.CODE);
    }

    private static int pixel(int x, int y) {
        return MEMORY[SCREEN + 320 * y + x] & 0xff;
    }

    private static int readShort(int address) {
        return MEMORY[address] & 0xff | MEMORY[address + 1] << 8;
    }

    private static void writeShort(int address, int value) {
        MEMORY[address] = (byte) value;
        MEMORY[address + 1] = (byte) (value >> 8);
    }

    /** A 256-byte colormap at address (256-aligned) mapping i to (i + shift) & 0xff. */
    private static void colormap(int address, int shift) {
        for (int i = 0; i < 256; i++) {
            MEMORY[address + i] = (byte) (i + shift);
        }
    }

    /** One texel a screen row, and the colormap at 0x500000 that adds 100. */
    private static void columnStepAndColormap() {
        Machine.write(1839871, 1 << 23);
        MEMORY[1839833] = 0;
        MEMORY[1839834] = 0x50;
        colormap(0x500000, 100);
    }

    @Test
    void divisionSaturates() {
        int[][] cases = {
            {0x78000, 0x28000, 0x30000}, // 7.5 / 2.5 = 3
            {-0x90000, 0x40000, -0x24000}, // -9 / 4 = -2.25
            {0x10000, 0x30000, 0x5555}, // 1 / 3 = 0.33333
            {0x50000, 0, Integer.MAX_VALUE}, // by zero
            {-0x50000, 0, Integer.MIN_VALUE},
            {0x7FFF0000, 0x100, Integer.MAX_VALUE}, // 32767 * 256 does not fit
            {-0x7FFF0000, 0x100, Integer.MIN_VALUE},
        };
        for (int[] test : cases) {
            Machine.set(Machine.EAX, test[0]);
            Machine.set(Machine.EDX, test[1]);
            callBuiltIn(0x7080);
            assertEquals(test[2], Machine.get(Machine.EAX), test[0] + " / " + test[1]);
            assertEquals(Machine.CODE + 5, RUN.registers[3]);
        }
    }

    @Test
    void sideOfALine() {
        // node x, y, dx, dy in whole units; then points
        int[][] cases = {{10, 20, 5, 3, 10, 30}, {10, 20, 5, 3, 20, 20}, {10, 20, 0, -4, 5, 0}, {10, 20, 0, -4, 12, 0},
            {10, 20, 7, 0, 0, 25}, {10, 20, 7, 0, 0, 15}};
        int node = 0x7800;
        for (int[] test : cases) {
            for (int i = 0; i < 4; i++) {
                Machine.write(node + 4 * i, test[i] << 16);
            }
            Machine.set(Machine.EBX, node);
            Machine.set(Machine.EAX, test[4] << 16);
            Machine.set(Machine.EDX, test[5] << 16);
            callBuiltIn(0x70E0);
            // 1 where the cross product dy * (px - x) - dx * (py - y) is negative
            long cross = (long) test[3] * (test[4] - test[0]) - (long) test[2] * (test[5] - test[1]);
            assertEquals(cross < 0 ? 1 : 0, Machine.get(Machine.EAX), Arrays.toString(test));
        }
    }

    @Test
    void angleOfAPoint() {
        // tan^-1(i / 2048) for i = 0..2048, as a 32-bit binary angle (2^32 a full turn)
        for (int i = 0; i <= 2048; i++) {
            Machine.write(1698436 + 4 * i, (int) Math.round(Math.atan(i / 2048.0) / (2 * Math.PI) * 4294967296.0));
        }
        Machine.write(20, 100 << 16);
        Machine.write(28, 200 << 16);
        int[][] points = {{50, 10}, {10, 50}, {-10, 50}, {-50, 10}, {-50, -10}, {-10, -50}, {10, -50}, {50, -10}, {30, 30}};
        for (int[] point : points) {
            Machine.set(Machine.EAX, (100 + point[0]) << 16);
            Machine.set(Machine.EDX, (200 + point[1]) << 16);
            callBuiltIn(0x7010);
            long expected = (long) Math.floor(Math.atan2(point[1], point[0]) / (2 * Math.PI) * 4294967296.0);
            int error = (int) expected - Machine.get(Machine.EAX);
            // within one step of the table's 2048 entries per octant
            assertEquals(0, error / (1 << 19), Arrays.toString(point) + " off by " + error);
        }
    }

    @Test
    void maskedPostColumn() {
        Machine.write(0, 100 << 16); // texture row 0 at screen row 100
        Machine.write(4, 0); // texture mid 0, so row y shows texel y - 100 of the texture
        Machine.write(12, 0x9000); // ceiling clips
        Machine.write(16, 0x9400); // floor clips
        Machine.write(20, 0x10000); // scale 1
        columnStepAndColormap();
        writeShort(0x9000 + 2 * 5, 103);
        writeShort(0x9400 + 2 * 5, 113);
        // posts: top, length, pad, data, pad; 0xFF ends
        Machine.load(0x8000, "02 03 20 21 22 23 24  06 03 30 31 32 33 34  0A 04 40 41 42 43 44 45  14 02 50 51 52 53  FF");
        Machine.set(Machine.EAX, 5);
        Machine.set(Machine.EDX, 0x8000);
        callBuiltIn(0x7020);
        assertEquals(6, Machine.get(Machine.EAX));
        // Rows just below each post's top edge through its bottom edge, texel = row - 100 - top: the
        // first post cut by the ceiling clip 103, the third by the floor clip 113, the last hidden.
        int[] expected = new int[200];
        expected[104] = 0x23;
        expected[105] = 0x24;
        expected[107] = 0x32;
        expected[108] = 0x33;
        expected[109] = 0x34;
        expected[111] = 0x42;
        expected[112] = 0x43;
        for (int y = 0; y < 200; y++) {
            assertEquals(expected[y] == 0 ? 0 : expected[y] + 100 & 0xff, pixel(5, y), "row " + y);
            assertEquals(0, pixel(4, y));
            assertEquals(0, pixel(6, y));
        }
    }

    /** Texture 3, 8 columns wide: column 2 is patch 5, column 3 the texture's own, column 4 patch 6 (none). */
    private static void textureTables() {
        System.arraycopy(TEXTURE_TABLES, 0, RUN.registers, 18, 5);
        Machine.write(0x620000 + 12, 0x620100);
        Machine.write(0x620200 + 12, 7);
        Machine.write(0x620300 + 12, 0xD000);
        Machine.write(0x620400 + 12, 0x620500);
        writeShort(0x620100 + 4, 5);
        writeShort(0x620100 + 6, 0);
        writeShort(0x620100 + 8, 6);
        writeShort(0x620500 + 4, 0x10);
        writeShort(0x620500 + 6, 0x300);
        Machine.write(0x620600 + 20, 0xC000);
        Machine.write(0x620600 + 24, 0);
        for (int i = 0; i < 128; i++) {
            MEMORY[0xC010 + i] = (byte) (0x20 + i);
            MEMORY[0xD300 + i] = (byte) (0x60 + i);
        }
    }

    @Test
    void textureColumnLookupAndDraw() {
        textureTables();
        MEMORY[1] = 50;
        MEMORY[0] = 53;
        Machine.write(4, 60 << 16); // texture row 60 at the centre row 100
        columnStepAndColormap();
        Machine.set(Machine.EAX, 3);
        int[][] cases = {{10, 7, 0x20}, {3, 8, 0x60}}; // column (masked to 2, then 3), screen x, texel base
        for (int[] test : cases) {
            Machine.set(Machine.EDX, test[0]);
            Machine.set(Machine.EBX, test[1]);
            callBuiltIn(0x7000);
            for (int y = 49; y <= 54; y++) {
                int texel = y >= 50 && y <= 53 ? test[2] + y - 40 + 100 & 0xff : 0;
                assertEquals(texel, pixel(test[1], y), "x " + test[1] + " row " + y);
            }
        }
        assertEquals(3, Machine.get(Machine.EAX));
        // Above 1 MiB only the column address comes back.
        Machine.set(Machine.EDX, 2);
        callBuiltIn(0x100100);
        assertEquals(0xC010, Machine.get(Machine.EAX));
        // A zero column pointer leaves with eip moved back by 2.
        Machine.set(Machine.EAX, 3);
        Machine.set(Machine.EDX, 4);
        callBuiltIn(0x7000);
        assertEquals(0x7000 - 2, RUN.registers[3]);
        assertEquals(3, Machine.get(Machine.EAX));
    }

    /** Texel v of column c of the wall texture (texture 2, 64 columns of 128 rows). */
    private static int wallTexel(int c, int v) {
        return c * 8 + v & 0xff;
    }

    /**
     * The wall routine's parameters for columns 10..12: scale 1 (one texel a row, light entry 16,
     * whose colormap adds 7), texture column 40 - x (offset 40, distance 1, tangent x at column x),
     * clips open (ceiling -1, floor 200), both planes marked.
     */
    private static void wallSetup(int top, int topStep, int bottom, int bottomStep) {
        System.arraycopy(TEXTURE_TABLES, 0, RUN.registers, 18, 5);
        Machine.write(0x620000 + 8, 0x621000); // column entries, all 0: the texture's own columns
        Arrays.fill(MEMORY, 0x621000, 0x621080, (byte) 0);
        Machine.write(0x620200 + 8, 63);
        Machine.write(0x620300 + 8, 0x630000);
        Machine.write(0x620400 + 8, 0x621100);
        for (int c = 0; c < 64; c++) {
            writeShort(0x621100 + 2 * c, 128 * c);
            for (int v = 0; v < 128; v++) {
                MEMORY[0x630000 + 128 * c + v] = (byte) wallTexel(c, v);
            }
        }
        Arrays.fill(MEMORY, SEGMENT - 64, SEGMENT + 128, (byte) 0);
        Machine.write(SEGMENT, 0x600000);
        Machine.write(0x600000 + 4 * 16, 0x610000);
        colormap(0x610000, 7);
        Machine.write(SEGMENT + 80, 0x10000);
        Machine.write(SEGMENT + 112, 0x10000);
        Machine.write(SEGMENT + 76, 40 << 16);
        for (int x = 10; x <= 12; x++) {
            Machine.write(1867808 + 4 * x, x << 19);
            Machine.write(1641092 + 4 * x, x << 16);
            writeShort(1958944 + 2 * x, -1);
            writeShort(1958944 + 640 + 2 * x, 200);
        }
        Machine.write(SEGMENT - 40, 0x640000);
        Machine.write(SEGMENT - 36, 0x641000);
        Machine.write(SEGMENT + 104, 13);
        Machine.write(SEGMENT - 12, topStep << 12);
        Machine.write(SEGMENT - 16, bottomStep << 12);
        Machine.set(Machine.EAX, top << 12);
        Machine.set(Machine.EDX, bottom << 12);
        Machine.set(Machine.EBP, 10);
    }

    private static void assertPlanes(int x, int ceilingBottom, int floorTop) {
        assertEquals(0, MEMORY[0x640000 + 21 + x] & 0xff);
        assertEquals(ceilingBottom, MEMORY[0x640000 + 21 + 322 + x] & 0xff);
        assertEquals(floorTop, MEMORY[0x641000 + 21 + x] & 0xff);
        assertEquals(199, MEMORY[0x641000 + 21 + 322 + x] & 0xff);
    }

    @Test
    void wallColumns() {
        // A solid wall from row 40 to 80, narrowing by a row at each end per column.
        wallSetup(40, 1, 80, -1);
        Machine.write(SEGMENT + 32, 2);
        Machine.write(SEGMENT + 68, 100 << 16); // texture row y at screen row y
        writeShort(1839876, 200);
        callBuiltIn(0x7078);
        for (int x = 10; x <= 12; x++) {
            int top = 40 + x - 10;
            int bottom = 80 - (x - 10);
            for (int y = 0; y < 200; y++) {
                int expected = y >= top && y <= bottom ? wallTexel(40 - x, y) + 7 & 0xff : 0;
                assertEquals(expected, pixel(x, y), "solid x " + x + " row " + y);
            }
            assertEquals(200, readShort(1958944 + 2 * x));
            assertEquals(-1, readShort(1958944 + 640 + 2 * x));
            assertPlanes(x, top - 1, bottom + 1);
        }
        assertEquals(0, pixel(13, 60));

        // Two-sided: an upper wall from the top to row 50, a lower one from row 70 to the bottom.
        reset();
        wallSetup(40, 0, 80, 0);
        Machine.write(SEGMENT + 40, 2);
        Machine.write(SEGMENT + 48, 50 << 12);
        Machine.write(SEGMENT + 64, 10 << 16);
        Machine.write(SEGMENT + 36, 2);
        Machine.write(SEGMENT + 4, 70 << 12);
        Machine.write(SEGMENT + 60, 20 << 16);
        Machine.write(SEGMENT + 16, 0x642000);
        MEMORY[SEGMENT + 44] = 1;
        callBuiltIn(0x7078);
        for (int x = 10; x <= 12; x++) {
            for (int y = 0; y < 200; y++) {
                int row = y <= 50 ? y - 90 : y - 80;
                boolean drawn = y >= 40 && y <= 50 || y >= 70 && y <= 80;
                int expected = drawn ? wallTexel(40 - x, Math.floorMod(row, 128)) + 7 & 0xff : 0;
                assertEquals(expected, pixel(x, y), "two-sided x " + x + " row " + y);
            }
            assertEquals(50, readShort(1958944 + 2 * x));
            assertEquals(70, readShort(1958944 + 640 + 2 * x));
            assertEquals(40 - x, readShort(0x642000 + 2 * x));
            assertPlanes(x, 39, 81);
        }

        // No texture at all: only the clips close to the wall's edges and the planes are marked.
        reset();
        wallSetup(40, 0, 80, 0);
        callBuiltIn(0x7078);
        for (int x = 10; x <= 12; x++) {
            assertEquals(39, readShort(1958944 + 2 * x));
            assertEquals(81, readShort(1958944 + 640 + 2 * x));
            assertPlanes(x, 39, 81);
            for (int y = 0; y < 200; y++) {
                assertEquals(0, pixel(x, y));
            }
        }
    }

    @Test
    void floorAndCeilingSpans() {
        // Plane rows for columns 20..23, with 0xFF / 0 pads at 19 and 24 (top at esi + 9 + x).
        int[][] rows = {{110, 113}, {111, 114}, {110, 112}, {112, 114}};
        int plane = 0x670000;
        MEMORY[plane + 9 + 19] = (byte) 0xFF;
        MEMORY[plane + 9 + 322 + 19] = 0;
        MEMORY[plane + 9 + 24] = (byte) 0xFF;
        MEMORY[plane + 9 + 322 + 24] = 0;
        for (int i = 0; i < 4; i++) {
            MEMORY[plane + 9 + 20 + i] = (byte) rows[i][0];
            MEMORY[plane + 9 + 322 + 20 + i] = (byte) rows[i][1];
        }
        Machine.write(0, 0x660000); // the flat
        for (int i = 0; i < 4096; i++) {
            MEMORY[0x660000 + i] = (byte) (i * 13);
        }
        // Height 256 and slope (y - 100) / 16 put row y at distance 16 (y - 100): light level y - 100.
        Machine.write(12, 256 << 16);
        for (int y = 110; y <= 114; y++) {
            Machine.write(1960224 + 4 * y, y - 100 << 12);
            Machine.write(1958144 + 4 * y, 0);
            Machine.write(1840608 + 4 * (y - 100), 0x650000 + 256 * y);
            colormap(0x650000 + 256 * y, y - 100);
        }
        // View angle 0 (cosine 1, sine 0), view at x 0.5, y -5.5; the flat's x steps by the distance / 16 a
        // pixel, its y not at all.
        Machine.write(16, 0);
        Machine.write(20, 0x8000);
        Machine.write(28, -0x58000);
        Machine.write(48, 0);
        Machine.write(52, 0x1000);
        Machine.write(104, 0);
        Machine.write(1665668, 0x10000);
        Machine.write(1657476, 0);
        for (int x = 20; x <= 23; x++) {
            Machine.write(1961024 + 4 * x, 0x10000);
            Machine.write(1867808 + 4 * x, 0);
        }
        Machine.set(Machine.EAX, 1);
        Machine.set(Machine.EDX, 20);
        Machine.set(Machine.EBP, 23);
        Machine.set(Machine.ESI, plane);
        callBuiltIn(0x704D);
        assertSpans(rows, -1);

        // Again with a fixed colormap and the slopes changed: the rows' cached distances still hold.
        Arrays.fill(MEMORY, SCREEN, SCREEN + 320 * 200, (byte) 0);
        for (int y = 110; y <= 114; y++) {
            Machine.write(1960224 + 4 * y, 1 << 16);
        }
        Machine.write(104, 0x680000);
        colormap(0x680000, 200);
        callBuiltIn(0x704D);
        assertSpans(rows, 200);
    }

    /** Each row's run starts at its first column; shift -1 means the distance lighting (y - 100). */
    private static void assertSpans(int[][] rows, int shift) {
        for (int x = 18; x <= 25; x++) {
            for (int y = 100; y < 120; y++) {
                int expected = 0;
                if (x >= 20 && x <= 23 && y >= rows[x - 20][0] && y <= rows[x - 20][1]) {
                    int start = x;
                    while (start > 20 && y >= rows[start - 21][0] && y <= rows[start - 21][1]) {
                        start--;
                    }
                    int distance = 16 * (y - 100);
                    int u = distance + (x - start) * (y - 100) & 63;
                    expected = (5 * 64 + u) * 13 + (shift < 0 ? y - 100 : shift) & 0xff;
                }
                assertEquals(expected, pixel(x, y), "x " + x + " row " + y);
            }
        }
    }

    @Test
    void nothingRoutineKeepsEax() {
        Machine.set(Machine.EAX, 12345);
        callBuiltIn(0x6FFF);
        assertEquals(12345, Machine.get(Machine.EAX));
        assertEquals(Machine.CODE + 5, RUN.registers[3]);
    }
}
