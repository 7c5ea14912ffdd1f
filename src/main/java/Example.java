/**
 * Averages the whole numbers given on the command line with a short x86 routine: a loop of ALU
 * ops and a conditional jump, then a call of the 16.16 division built-in (0x81), then a trap.
 */
public final class Example {
    private static final int CODE = 0x1000;
    // F0 here enters the built-in picked by the low byte of the next address, 0x81.
    private static final int DIVIDE = 0x1080;
    private static final int NUMBERS = 0x2000;
    // Stack in segment 1 (the byte at 6802), pointer at 6800.
    private static final int STACK_POINTER = 0xFF00;

    private static final String ROUTINE = "89 CA" // mov edx, ecx
            + " 31 C0" // xor eax, eax
            + " 03 06" // 1004: add eax, [esi]
            + " 83 C6 04" // add esi, 4
            + " 49" // dec ecx
            + " 75 F8" // jnz 1004
            + " E8 6F 00 00 00" // call 1080 (DIVIDE)
            + " F4"; // hlt: leaves decodeFrame()

    private Example() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: Example N [N ...]");
            return;
        }
        int[] numbers = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            numbers[i] = Integer.parseInt(args[i]);
        }
        int average = average(numbers);
        System.out.printf("eax = 0x%08x (16.16) = %s%n", average, average / 65536.0);
        System.out.printf("registers[3] = 0x%x (the hlt)%n", RUN.registers[3]);
    }

    /** Runs the routine over numbers and returns eax, their average as a 16.16 value. */
    public static int average(int... numbers) {
        byte[] mem = RUN.memory;
        int address = CODE;
        for (String hex : ROUTINE.split(" ")) {
            mem[address++] = (byte) Integer.parseInt(hex, 16);
        }
        mem[DIVIDE] = (byte) 0xF0;
        for (int i = 0; i < numbers.length; i++) {
            writeInt(NUMBERS + 4 * i, numbers[i]);
        }
        // Registers live in memory, 8 bytes apart from 6768: ecx the count, esi the numbers.
        writeInt(6776, numbers.length);
        writeInt(6816, NUMBERS);
        // Push the start address: the pointer lowered by 4, the address written where it points.
        int pointer = STACK_POINTER - 4;
        writeInt(6800, 1 << 16 | pointer);
        writeInt((1 << 16) + pointer, CODE);
        FrameDecoder.decodeFrame();
        return RUN.readInt(6768);
    }

    private static void writeInt(int address, int value) {
        for (int i = 0; i < 4; i++) {
            RUN.memory[address + i] = (byte) (value >> 8 * i);
        }
    }
}
