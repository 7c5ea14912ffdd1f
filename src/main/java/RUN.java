/**
 * Machine state for {@link FrameDecoder}: the memory, the decode table in {@code registers}, and
 * little-endian reads. The table is filled when the class loads; the caller sets the keyboard ring
 * address ({@code registers[17]}) and the texture tables ({@code registers[18..22]}).
 */
public final class RUN {
    // 24-bit addresses: eip, string pointers and colormap addresses.
    public static byte[] memory = new byte[1 << 24];
    // Decode table up to index 1151 (0x0F entries at 896..1151); group entries below 512.
    public static int[] registers = new int[1152];

    // Bits of an info word, as FrameDecoder reads them.
    private static final int MODRM = 1;
    private static final int BYTE = 2;
    private static final int IMMEDIATE = 4;
    private static final int SWAP = 8;
    private static final int LOGICAL = 0x10;
    private static final int SHORT = 0x20;
    private static final int MULTIPLY = 0x40;
    // Compare only, NOT, SAR, leave, signed divide, zero-extend, call, RET n.
    private static final int ALTERNATE = 0x80;
    private static final int JUMP = 0x80000000;
    private static final int PREFIX = 32;
    private static final int ESCAPE = 512;

    // Operations, bits 8..15.
    private static final int SUB = 3 << 8;
    private static final int AND = 4 << 8;
    private static final int ADD = 5 << 8;
    private static final int MOV = 6 << 8;
    private static final int OR = 7 << 8;
    private static final int XOR = 8 << 8;
    private static final int DEC = 9 << 8;
    private static final int NEG = 10 << 8;
    private static final int INC = 11 << 8;
    private static final int SHIFT = 14 << 8;
    private static final int SBB = 15 << 8;
    private static final int MULTIPLY_DIVIDE = 16 << 8;
    private static final int ADC = 17 << 8;
    private static final int PUSH_IMMEDIATE = 18 << 8;
    private static final int PUSH = 19 << 8;
    private static final int POP = 20 << 8;
    private static final int SET = 22 << 8;
    private static final int EXTEND = 23 << 8;
    private static final int RET = NEG;
    private static final int LEAVE = SBB | ALTERNATE;

    // Register slots: eax at 6768, then 8 bytes apart.
    private static final int EAX = 6768;
    private static final int ECX = 6776;
    // Spare bytes of eax's slot: the first holds the count 1 for the shift-by-1 group, the
    // second takes NOP's store.
    private static final int ONE = 6772;

    // Group bases: bits 3..5 clear, sub-entries base | reg << 3, clear of 3 and 17..22.
    private static final int GROUP_80 = 64;
    private static final int GROUP_81 = 65;
    private static final int GROUP_83 = 66;
    private static final int GROUP_C0 = 67;
    private static final int GROUP_C1 = 68;
    private static final int GROUP_D0 = 69;
    private static final int GROUP_D1 = 70;
    private static final int GROUP_D2 = 71;
    private static final int GROUP_D3 = 128;
    private static final int GROUP_F6 = 129;
    private static final int GROUP_F7 = 130;
    private static final int GROUP_FE = 131;
    private static final int GROUP_FF = 132;

    static {
        memory[ONE] = 1;
        // ADD OR ADC SBB AND SUB XOR CMP at 00..3D and as /0../7 of 80, 81, 83.
        int[] arithmetic = {ADD, OR, ADC, SBB, AND, SUB, XOR, SUB | ALTERNATE};
        for (int kind = 0; kind < 8; kind++) {
            int operation = arithmetic[kind];
            int opcode = kind << 3;
            set(opcode, operation | MODRM | BYTE | SWAP | SHORT);
            set(opcode + 1, operation | MODRM | SWAP);
            set(opcode + 2, operation | MODRM | BYTE | SHORT);
            set(opcode + 3, operation | MODRM);
            set(opcode + 4, EAX << 16 | operation | IMMEDIATE | BYTE | SHORT);
            set(opcode + 5, EAX << 16 | operation | IMMEDIATE);
            registers[GROUP_80 | opcode] = operation | MODRM | BYTE | IMMEDIATE | SWAP;
            registers[GROUP_81 | opcode] = operation | MODRM | IMMEDIATE | SWAP;
            registers[GROUP_83 | opcode] = operation | MODRM | IMMEDIATE | SWAP | SHORT;
        }
        group(0x80, GROUP_80);
        group(0x81, GROUP_81);
        group(0x82, GROUP_80);
        group(0x83, GROUP_83);
        for (int prefix : new int[] {0x26, 0x2E, 0x36, 0x3E, 0x64, 0x65, 0x66, 0xF0, 0xF2, 0xF3, 0xFC}) {
            set(prefix, PREFIX);
        }
        set(0x0F, ESCAPE);
        for (int register = 0; register < 8; register++) {
            int slot = EAX + (register << 3);
            set(0x40 + register, slot << 16 | INC);
            set(0x48 + register, slot << 16 | DEC);
            set(0x50 + register, slot << 16 | PUSH);
            set(0x58 + register, slot << 16 | POP);
            // ah, ch, dh, bh are the second bytes of slots 0..3.
            set(0xB0 + register, (register < 4 ? slot : slot - 31) << 16 | MOV | IMMEDIATE | BYTE | SHORT);
            set(0xB8 + register, slot << 16 | MOV | IMMEDIATE);
        }
        set(0x68, PUSH_IMMEDIATE | IMMEDIATE);
        set(0x6A, PUSH_IMMEDIATE | IMMEDIATE | SHORT);
        set(0x8F, POP | MODRM | SWAP);
        set(0x69, MULTIPLY_DIVIDE | MULTIPLY | MODRM | IMMEDIATE);
        set(0x6B, MULTIPLY_DIVIDE | MULTIPLY | MODRM | IMMEDIATE | SHORT);
        two(0xAF, MULTIPLY_DIVIDE | MULTIPLY | ALTERNATE | MODRM);
        // Conditions: flag mask per x86 condition code, bit 15 making every entry negative. The
        // signed ones take 0x80 in the low byte and 0x08 in bits 8..15 (SF xor OF). 0x0A, 0x0B
        // (parity) stay out.
        int[] masks = {0x800, 0x800, 1, 1, 0x40, 0x40, 0x41, 0x41, 0x80, 0x80, 0, 0, 0x800, 0x800, 0x840, 0x840};
        for (int condition = 0; condition < 16; condition++) {
            if (masks[condition] != 0) {
                int info = (0x8000 | masks[condition]) << 16 | (condition >= 12 ? 0x800 | ALTERNATE : 0) | IMMEDIATE | SHORT;
                set(0x70 + condition, info);
                two(0x80 + condition, info);
                two(0x90 + condition, SET | MODRM | BYTE);
            }
        }
        set(0x84, AND | ALTERNATE | MODRM | BYTE | SHORT);
        set(0x85, AND | ALTERNATE | MODRM);
        set(0xA8, EAX << 16 | AND | ALTERNATE | IMMEDIATE | BYTE | SHORT);
        set(0xA9, EAX << 16 | AND | ALTERNATE | IMMEDIATE);
        set(0x88, MOV | MODRM | BYTE | SWAP | SHORT);
        set(0x89, MOV | MODRM | SWAP);
        set(0x8A, MOV | MODRM | BYTE | SHORT);
        set(0x8B, MOV | MODRM);
        set(0x8D, MODRM);
        set(0xC6, MOV | MODRM | BYTE | IMMEDIATE | SWAP);
        set(0xC7, MOV | MODRM | IMMEDIATE | SWAP);
        // A0..A3: operation 10 with these opcodes moves between al/eax and a 32-bit address.
        for (int opcode = 0xA0; opcode <= 0xA3; opcode++) {
            set(opcode, RET | IMMEDIATE);
        }
        set(0x90, (ONE + 1) << 16 | MOV | BYTE);
        set(0xA4, 8);
        set(0xA5, 8);
        set(0xAA, 2);
        set(0xAB, 2);
        set(0xAE, 16);
        two(0xB6, EXTEND | ALTERNATE | MODRM | BYTE | SHORT);
        two(0xB7, EXTEND | ALTERNATE | MODRM);
        two(0xBE, EXTEND | MODRM | BYTE | SHORT);
        two(0xBF, EXTEND | MODRM);
        set(0xC3, RET);
        set(0xC2, RET | ALTERNATE | IMMEDIATE);
        set(0xE8, JUMP | ALTERNATE | IMMEDIATE);
        set(0xE9, JUMP | IMMEDIATE);
        set(0xEB, JUMP | IMMEDIATE | SHORT);
        for (int opcode : new int[] {0xCC, 0xF4, 0xEC, 0xED, 0xEE, 0xEF}) {
            set(opcode, LEAVE);
        }
        for (int opcode : new int[] {0xCD, 0xE4, 0xE5, 0xE6, 0xE7}) {
            set(opcode, LEAVE | IMMEDIATE | SHORT);
        }
        // Shifts: /4 SHL, /5 SHR, /6 SAL, /7 SAR; the count from an imm8, the byte at ONE, or cl.
        int[][] shifts = {{0xC0, GROUP_C0, IMMEDIATE | BYTE}, {0xC1, GROUP_C1, IMMEDIATE}, {0xD0, GROUP_D0, ONE << 16 | BYTE},
                {0xD1, GROUP_D1, ONE << 16}, {0xD2, GROUP_D2, ECX << 16 | BYTE}, {0xD3, GROUP_D3, ECX << 16}};
        for (int[] shift : shifts) {
            int info = SHIFT | MODRM | SWAP | SHORT | shift[2];
            registers[shift[1] | 4 << 3] = info;
            registers[shift[1] | 5 << 3] = info | LOGICAL;
            registers[shift[1] | 6 << 3] = info;
            registers[shift[1] | 7 << 3] = info | ALTERNATE;
            group(shift[0], shift[1]);
        }
        // F6/F7: /0 TEST, /2 NOT, /3 NEG; FE/FF: /0 INC, /1 DEC. F7 also /4 MUL and /5 IMUL (low
        // half), /6 DIV, /7 IDIV; FF also /2 CALL, /4 JMP, /6 PUSH.
        for (int width = 0; width < 2; width++) {
            int size = width == 0 ? BYTE : 0;
            int base = width == 0 ? GROUP_F6 : GROUP_F7;
            int incrementBase = width == 0 ? GROUP_FE : GROUP_FF;
            registers[base] = AND | ALTERNATE | MODRM | IMMEDIATE | SWAP | size;
            registers[base | 2 << 3] = NEG | ALTERNATE | MODRM | SWAP | size;
            registers[base | 3 << 3] = NEG | MODRM | SWAP | size;
            registers[incrementBase] = INC | MODRM | SWAP | size;
            registers[incrementBase | 1 << 3] = DEC | MODRM | SWAP | size;
        }
        registers[GROUP_F7 | 4 << 3] = EAX << 16 | MULTIPLY_DIVIDE | MULTIPLY | ALTERNATE | MODRM;
        registers[GROUP_F7 | 5 << 3] = EAX << 16 | MULTIPLY_DIVIDE | MULTIPLY | ALTERNATE | MODRM;
        registers[GROUP_F7 | 6 << 3] = EAX << 16 | MULTIPLY_DIVIDE | ALTERNATE | MODRM;
        registers[GROUP_F7 | 7 << 3] = EAX << 16 | MULTIPLY_DIVIDE | ALTERNATE | MODRM;
        registers[GROUP_FF | 2 << 3] = JUMP | ALTERNATE | MODRM;
        registers[GROUP_FF | 4 << 3] = JUMP | MODRM;
        registers[GROUP_FF | 6 << 3] = PUSH | MODRM | SWAP;
        group(0xF6, GROUP_F6);
        group(0xF7, GROUP_F7);
        group(0xFE, GROUP_FE);
        group(0xFF, GROUP_FF);
    }

    private RUN() {
    }

    public static int readInt(int address) {
        return memory[address] & 0xff | (memory[address + 1] & 0xff) << 8 | (memory[address + 2] & 0xff) << 16 | memory[address + 3] << 24;
    }

    // One-byte opcodes sit at registers[opcode + 640], the opcode taken as a signed byte.
    private static void set(int opcode, int info) {
        registers[(byte) opcode + 640] = info;
    }

    // Second bytes after 0x0F sit at registers[second + 1024], likewise signed.
    private static void two(int second, int info) {
        registers[(byte) second + 1024] = info;
    }

    private static void group(int opcode, int base) {
        set(opcode, base << 16 | MODRM);
    }
}
