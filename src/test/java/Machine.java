import static org.junit.jupiter.api.Assertions.assertEquals;

/** The caller's part, as tests need it: registers in memory, pushing a start address, bytes. */
final class Machine {
    static final byte[] MEMORY = RUN.memory;
    static final int CODE = 0x1000;
    static final int EAX = 0, ECX = 1, EDX = 2, EBX = 3, ESP = 4, EBP = 5, ESI = 6, EDI = 7;

    private Machine() {
    }

    /**
     * Zeroes the registers, the flags and the scratch memory at 0x3000..0x5FFF, empties the keyboard
     * queue, and sets the stack to 1:FF00.
     */
    static void reset() {
        java.util.Arrays.fill(MEMORY, 0x3000, 0x6000, (byte) 0);
        for (int register = 0; register < 8; register++) {
            set(register, 0);
        }
        set(ESP, 0x1FF00);
        MEMORY[6764] = 0;
        MEMORY[1050] = MEMORY[1052];
    }

    static int get(int register) {
        return RUN.readInt(6768 + 8 * register);
    }

    static void set(int register, int value) {
        write(6768 + 8 * register, value);
    }

    static void write(int address, int value) {
        for (int i = 0; i < 4; i++) {
            MEMORY[address + i] = (byte) (value >> 8 * i);
        }
    }

    /** Writes hex bytes such as "B8 01 00 00 00" at address. */
    static void load(int address, String hex) {
        for (String text : hex.trim().split("\\s+")) {
            MEMORY[address++] = (byte) Integer.parseInt(text, 16);
        }
    }

    /** Pushes start as the caller does and runs decodeFrame() until the next trap. */
    static void call(int start) {
        int pointer = (MEMORY[6800] & 0xff | MEMORY[6801] << 8) - 4 & 0xffff;
        MEMORY[6800] = (byte) pointer;
        MEMORY[6801] = (byte) (pointer >> 8);
        int top = (MEMORY[6802] << 16) + pointer;
        MEMORY[top] = (byte) start;
        MEMORY[top + 1] = (byte) (start >> 8);
        MEMORY[top + 2] = (byte) (start >> 16);
        FrameDecoder.decodeFrame();
    }

    /** Loads code at CODE, runs it, and checks that it stopped on the trap at trapAddress. */
    static void run(int trapAddress, String hex) {
        load(CODE, hex);
        call(CODE);
        assertEquals(trapAddress, RUN.registers[3], "trap address");
    }
}
