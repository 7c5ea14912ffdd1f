import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** x86 code through FrameDecoder.decodeFrame() with the decode table of RUN. */
class DecoderTest {
    private static final byte[] MEMORY = Machine.MEMORY;

    @BeforeEach
    void reset() {
        Machine.reset();
    }

    private static int get(int register) {
        return Machine.get(register);
    }

    private static byte[] bytes(int address, int count) {
        return Arrays.copyOfRange(MEMORY, address, address + count);
    }

    @Test
    void arithmeticSetsFlagsForConditionsAndCompareWritesNothing() {
        Machine.run(0x10C4, ""
                + "B8 0F 0F 00 00 " // 1000 mov eax,0xf0f
                + "0D 00 F0 00 00 " // 1005 or eax,0xf000
                + "25 F0 0F 00 00 " // 100a and eax,0xff0
                + "35 FF 00 00 00 " // 100f xor eax,0xff
                + "83 C0 01 " // 1014 add eax,0x1
                + "89 C3 " // 1017 mov ebx,eax
                + "81 EB 01 10 00 00 " // 1019 sub ebx,0x1001
                + "90 " // 101f nop
                + "0F 92 05 00 30 00 00 " // 1020 setb BYTE PTR [0x3000]
                + "0F 98 05 01 30 00 00 " // 1027 sets BYTE PTR [0x3001]
                + "0F 94 05 02 30 00 00 " // 102e sete BYTE PTR [0x3002]
                + "3D 00 10 00 00 " // 1035 cmp eax,0x1000
                + "0F 94 05 03 30 00 00 " // 103a sete BYTE PTR [0x3003]
                + "0F 96 05 04 30 00 00 " // 1041 setbe BYTE PTR [0x3004]
                + "0F 97 05 05 30 00 00 " // 1048 seta BYTE PTR [0x3005]
                + "85 C0 " // 104f test eax,eax
                + "0F 95 05 06 30 00 00 " // 1051 setne BYTE PTR [0x3006]
                + "B9 FF FF FF 7F " // 1058 mov ecx,0x7fffffff
                + "83 F9 FF " // 105d cmp ecx,0xffffffff
                + "0F 9C 05 07 30 00 00 " // 1060 setl BYTE PTR [0x3007]
                + "0F 9F 05 08 30 00 00 " // 1067 setg BYTE PTR [0x3008]
                + "0F 90 05 09 30 00 00 " // 106e seto BYTE PTR [0x3009]
                + "BA FB FF FF FF " // 1075 mov edx,0xfffffffb
                + "83 FA 03 " // 107a cmp edx,0x3
                + "7C 07 " // 107d jl 1086
                + "C6 05 0A 30 00 00 09 " // 107f mov BYTE PTR [0x300a],0x9
                + "7D 07 " // 1086 jge 108f
                + "C6 05 0B 30 00 00 07 " // 1088 mov BYTE PTR [0x300b],0x7
                + "BE 01 00 00 00 " // 108f mov esi,0x1
                + "83 FE 02 " // 1094 cmp esi,0x2
                + "BF 0A 00 00 00 " // 1097 mov edi,0xa
                + "83 D7 05 " // 109c adc edi,0x5
                + "83 FE 02 " // 109f cmp esi,0x2
                + "83 DF 01 " // 10a2 sbb edi,0x1
                + "B3 10 " // 10a5 mov bl,0x10
                + "B7 01 " // 10a7 mov bh,0x1
                + "B0 80 " // 10a9 mov al,0x80
                + "38 D8 " // 10ab cmp al,bl
                + "0F 92 05 0C 30 00 00 " // 10ad setb BYTE PTR [0x300c]
                + "46 " // 10b4 inc esi
                + "4A " // 10b5 dec edx
                + "F7 DB " // 10b6 neg ebx
                + "F7 D1 " // 10b8 not ecx
                + "83 C6 FF " // 10ba add esi,0xffffffff
                + "0F 92 05 0D 30 00 00 " // 10bd setb BYTE PTR [0x300d]
                + "CC " // 10c4 int3
        );
        // (nop keeps the flags) setb sets sete cmp->sete setbe seta test->setne; signed overflow: setl setg seto; jl taken,
        // jge not; byte cmp 0x80 with 0x10 (bh set) is no borrow; ADD sets no carry.
        assertArrayEquals(new byte[] {1, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 7, 0, 0}, bytes(0x3000, 14));
        assertEquals(0x1080, get(Machine.EAX));
        assertEquals(0x80000000, get(Machine.ECX));
        assertEquals(-6, get(Machine.EDX));
        assertEquals(0xFEF0, get(Machine.EBX));
        assertEquals(1, get(Machine.ESI));
        assertEquals(14, get(Machine.EDI));
    }

    @Test
    void movesAddressingExtensionAndSixteenBitForms() {
        Machine.run(0x1087, ""
                + "BE 00 30 00 00 " // 1000 mov esi,0x3000
                + "BD 04 30 00 00 " // 1005 mov ebp,0x3004
                + "C7 06 44 33 22 11 " // 100a mov [esi],0x11223344
                + "8B 06 " // 1010 mov eax,[esi]
                + "BB 02 00 00 00 " // 1012 mov ebx,0x2
                + "C7 44 9E 08 DD CC BB AA " // 1017 mov [esi+ebx*4+0x8],0xaabbccdd
                + "C7 46 04 88 77 66 55 " // 101f mov [esi+0x4],0x55667788
                + "8B 4C 9D 08 30 00 00 " // 1026 mov ecx,[ebp+ebx*4+8]: read as [ebx*4+0x3008]
                + "8B 14 25 90 90 90 90 " // 102d mov edx,[0x90909090]: read as [ebp], then 4 nops
                + "89 4E 40 " // 1034 mov [esi+0x40],ecx
                + "89 56 44 " // 1037 mov [esi+0x44],edx
                + "8B 56 10 " // 103a mov edx,[esi+0x10]
                + "8D BC 5E 00 01 00 00 " // 103d lea edi,[esi+ebx*2+0x100]
                + "89 BE 00 10 00 00 " // 1044 mov [esi+0x1000],edi
                + "88 DC " // 104a mov ah,bl
                + "88 66 08 " // 104c mov BYTE PTR [esi+0x8],ah
                + "0F B6 EC " // 104f movzx ebp,ah
                + "0F B6 4E 11 " // 1052 movzx ecx,BYTE PTR [esi+0x11]
                + "0F BE 15 10 30 00 00 " // 1056 movsx edx,BYTE PTR [0x3010]
                + "0F B7 5E 12 " // 105d movzx ebx,WORD PTR [esi+0x12]
                + "0F BF 3D 12 30 00 00 " // 1061 movsx edi,WORD PTR [0x3012]
                + "A0 10 30 00 00 " // 1068 mov al,[0x3010]
                + "A3 20 30 00 00 " // 106d mov [0x3020],eax
                + "66 B8 FF 7F " // 1072 mov ax,0x7fff
                + "66 83 C0 01 " // 1076 add ax,0x1
                + "0F 98 05 30 30 00 00 " // 107a sets BYTE PTR [0x3030]
                + "66 A3 24 30 00 00 " // 1081 mov [0x3024],ax
                + "F4 " // 1087 hlt
        );
        assertEquals(0xAABBCCDD, RUN.readInt(0x3010));
        // The SIB base-5 forms: with an index, disp32 and no ebp; without, [ebp] and no disp32.
        assertEquals(0xAABBCCDD, RUN.readInt(0x3040));
        assertEquals(0x55667788, RUN.readInt(0x3044));
        assertEquals(0x3104, RUN.readInt(0x4000));
        assertEquals(2, MEMORY[0x3008]);
        assertEquals(2, get(Machine.EBP));
        assertEquals(0xCC, get(Machine.ECX));
        assertEquals(0xFFFFFFDD, get(Machine.EDX));
        assertEquals(0xAABB, get(Machine.EBX));
        assertEquals(0xFFFFAABB, get(Machine.EDI));
        assertEquals(0x112202DD, RUN.readInt(0x3020));
        assertEquals(0x11228000, get(Machine.EAX));
        assertEquals(1, MEMORY[0x3030]);
        assertArrayEquals(new byte[] {0, (byte) 0x80, 0}, bytes(0x3024, 3));
    }

    @Test
    void stackCallsReturnsAndJumps() {
        Machine.write(0x3000, 0xCAFEF00D);
        Machine.run(0x104A, ""
                + "68 78 56 34 12 " // 1000 push 0x12345678
                + "6A FE " // 1005 push 0xfffffffe
                + "58 " // 1007 pop eax
                + "5B " // 1008 pop ebx
                + "B9 27 10 00 00 " // 1009 mov ecx,0x1027
                + "E8 14 00 00 00 " // 100e call 1027
                + "FF D1 " // 1013 call ecx
                + "6A 05 " // 1015 push 0x5
                + "6A 06 " // 1017 push 0x6
                + "E8 0B 00 00 00 " // 1019 call 1029
                + "BE 34 10 00 00 " // 101e mov esi,0x1034
                + "56 " // 1023 push esi
                + "FF 24 24 " // 1024 jmp [esp]
                + "47 " // 1027 inc edi
                + "C3 " // 1028 ret
                + "8B 54 24 04 " // 1029 mov edx,[esp+0x4]
                + "03 54 24 08 " // 102d add edx,[esp+0x8]
                + "C2 08 00 " // 1031 ret 0x8
                + "5D " // 1034 pop ebp
                + "EB 01 " // 1035 jmp 1038
                + "CC " // 1037 int3
                + "FF 35 00 30 00 00 " // 1038 push [0x3000]
                + "8F 05 04 30 00 00 " // 103e pop [0x3004]
                + "E9 01 00 00 00 " // 1044 jmp 104a
                + "CC " // 1049 int3
                + "F4 " // 104a hlt
        );
        assertEquals(-2, get(Machine.EAX));
        assertEquals(0x12345678, get(Machine.EBX));
        assertEquals(2, get(Machine.EDI));
        assertEquals(11, get(Machine.EDX));
        assertEquals(0x1034, get(Machine.EBP));
        assertEquals(0xCAFEF00D, RUN.readInt(0x3004));
        assertEquals(0x1FF00, get(Machine.ESP));
    }

    @Test
    void shiftsMultipliesAndDivides() {
        Machine.run(0x1064, ""
                + "B8 81 00 00 00 " // 1000 mov eax,0x81
                + "C1 E0 04 " // 1005 shl eax,0x4
                + "D1 E8 " // 1008 shr eax,1
                + "B1 03 " // 100a mov cl,0x3
                + "BB C0 FF FF FF " // 100c mov ebx,0xffffffc0
                + "D3 FB " // 1011 sar ebx,cl
                + "BA C0 FF FF FF " // 1013 mov edx,0xffffffc0
                + "D3 EA " // 1018 shr edx,cl
                + "C6 05 00 30 00 00 41 " // 101a mov BYTE PTR [0x3000],0x41
                + "D0 25 00 30 00 00 " // 1021 shl BYTE PTR [0x3000],1
                + "BF 05 00 00 00 " // 1027 mov edi,0x5
                + "0F AF FB " // 102c imul edi,ebx
                + "6B F0 03 " // 102f imul esi,eax,0x3
                + "BD F9 FF FF FF " // 1032 mov ebp,0xfffffff9
                + "69 ED E8 03 00 00 " // 1037 imul ebp,ebp,0x3e8
                + "B8 64 00 00 00 " // 103d mov eax,0x64
                + "B9 07 00 00 00 " // 1042 mov ecx,0x7
                + "F7 E1 " // 1047 mul ecx
                + "89 C3 " // 1049 mov ebx,eax
                + "B8 9C FF FF FF " // 104b mov eax,0xffffff9c
                + "F7 F9 " // 1050 idiv ecx
                + "A3 04 30 00 00 " // 1052 mov [0x3004],eax
                + "89 15 08 30 00 00 " // 1057 mov [0x3008],edx
                + "B8 64 00 00 00 " // 105d mov eax,0x64
                + "F7 F1 " // 1062 div ecx
                + "F4 " // 1064 hlt
        );
        assertEquals(0x1FFFFF02, get(Machine.EDX));
        assertEquals((byte) 0x82, MEMORY[0x3000]);
        assertEquals(-40, get(Machine.EDI));
        // imul r, r/m, imm reads r/m as 16 bits unless r/m is r itself.
        assertEquals(0x408 * 3, get(Machine.ESI));
        assertEquals(-7000, get(Machine.EBP));
        assertEquals(700, get(Machine.EBX));
        // Both divisions divide eax alone; only dl takes the remainder.
        assertEquals(-14, RUN.readInt(0x3004));
        assertEquals(0x1FFFFFFE, RUN.readInt(0x3008));
        assertEquals(14, get(Machine.EAX));
        Machine.set(Machine.ECX, 0);
        Machine.load(Machine.CODE, "F7 F1"); // div ecx
        assertThrows(ArithmeticException.class, () -> Machine.call(Machine.CODE));
    }

    @Test
    void stringOperationsWithAndWithoutRepeat() {
        for (int i = 0; i < 13; i++) {
            MEMORY[0x3000 + i] = (byte) (i + 1);
        }
        Machine.load(0x3200, "61 61 62 78 63");
        Machine.run(0x105A, ""
                + "BE 00 30 00 00 " // 1000 mov esi,0x3000
                + "BF 00 31 00 00 " // 1005 mov edi,0x3100
                + "B9 03 00 00 00 " // 100a mov ecx,0x3
                + "F3 A5 " // 100f rep movs es:[edi],ds:[esi]
                + "B9 05 00 00 00 " // 1011 mov ecx,0x5
                + "B0 7A " // 1016 mov al,0x7a
                + "F3 AA " // 1018 rep stos BYTE PTR es:[edi],al
                + "A4 " // 101a movs BYTE PTR es:[edi],BYTE PTR ds:[esi]
                + "B8 44 33 22 11 " // 101b mov eax,0x11223344
                + "AB " // 1020 stos es:[edi],eax
                + "B9 00 00 00 00 " // 1021 mov ecx,0x0
                + "F3 AA " // 1026 rep stos BYTE PTR es:[edi],al
                + "89 3D 80 30 00 00 " // 1028 mov [0x3080],edi
                + "BF 00 32 00 00 " // 102e mov edi,0x3200
                + "B0 61 " // 1033 mov al,0x61
                + "B9 0A 00 00 00 " // 1035 mov ecx,0xa
                + "F3 AE " // 103a repz scas al,BYTE PTR es:[edi]
                + "89 3D 84 30 00 00 " // 103c mov [0x3084],edi
                + "89 0D 88 30 00 00 " // 1042 mov [0x3088],ecx
                + "0F 95 05 8C 30 00 00 " // 1048 setne BYTE PTR [0x308c]
                + "B0 63 " // 104f mov al,0x63
                + "F2 AE " // 1051 repnz scas al,BYTE PTR es:[edi]
                + "0F 94 05 8D 30 00 00 " // 1053 sete BYTE PTR [0x308d]
                + "F4 " // 105a hlt
        );
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0x7A, 0x7A, 0x7A, 0x7A, 0x7A, 13,
                0x44, 0x33, 0x22, 0x11, 0}, bytes(0x3100, 23));
        assertEquals(0x3116, RUN.readInt(0x3080));
        assertEquals(0x300D, get(Machine.ESI));
        assertEquals(0x3203, RUN.readInt(0x3084));
        assertEquals(7, RUN.readInt(0x3088));
        assertArrayEquals(new byte[] {1, 1}, bytes(0x308C, 2));
        assertEquals(0x3205, get(Machine.EDI));
        assertEquals(5, get(Machine.ECX));
    }

    @Test
    void scasbWithoutPrefixSearchesRecords() {
        int top = 1872352 + 3 * 664;
        int record = 1872352 + 664;
        Machine.set(Machine.EAX, 0x11111111);
        Machine.set(Machine.ECX, 0x22222222);
        Machine.set(Machine.EDX, 0x33333333);
        Machine.write(record, 0x11111111);
        Machine.write(record + 4, 0x22222222);
        Machine.write(record + 8, 0x33333333);
        Machine.set(Machine.EDI, top);
        String search = ""
                + "AE " // 1000 scas al,BYTE PTR es:[edi]
                + "0F 94 05 00 30 00 00 " // 1001 sete BYTE PTR [0x3000]
                + "F4 " // 1008 hlt
        ;
        Machine.run(0x1008, search);
        assertEquals(record, get(Machine.EDI));
        assertEquals(0, MEMORY[0x3000]);
        Machine.write(record + 8, 0x33333334);
        Machine.set(Machine.EDI, top);
        Machine.run(0x1008, search);
        assertEquals(top, get(Machine.EDI));
        assertEquals(1, MEMORY[0x3000]);
    }

    @Test
    void trapLeavesAndResumes() {
        Machine.write(6780, 0x1000);
        MEMORY[2072] = 5;
        RUN.registers[17] = 0x5000;
        MEMORY[92] = 30;
        MEMORY[1050] = 0;
        MEMORY[1052] = 4;
        MEMORY[1795] = 'k';
        MEMORY[1797] = 'q';
        Machine.run(0x1009, ""
                + "B8 FF FF FF 7F " // 1000 mov eax,0x7fffffff
                + "83 F8 FF " // 1005 cmp eax,0xffffffff
                + "CD 21 " // 1008 int 0x21
                + "0F 9C 05 00 30 00 00 " // 100a setl BYTE PTR [0x3000]
                + "0F 90 05 01 30 00 00 " // 1011 seto BYTE PTR [0x3001]
                + "0F 92 05 02 30 00 00 " // 1018 setb BYTE PTR [0x3002]
                + "EC " // 101f in al,dx
                + "F4 " // 1020 hlt
        );
        assertArrayEquals(new byte[] {9, 0, 0}, bytes(6760, 3));
        // CF and SF of the cmp; OF is not kept.
        assertEquals((byte) 0x81, MEMORY[6764]);
        assertEquals(0, MEMORY[2072]);
        assertArrayEquals(new byte[] {'k', 'q'}, bytes(0x5000 + 30, 2));
        assertEquals(32, MEMORY[92]);
        assertEquals(4, MEMORY[1050]);
        Machine.call(RUN.registers[3] + 1);
        assertEquals(0x101F, RUN.registers[3]);
        assertArrayEquals(new byte[] {1, 0, 1}, bytes(0x3000, 3));
        assertEquals(0x7FFFFFFF, get(Machine.EAX));
        Machine.call(RUN.registers[3] + 1);
        assertEquals(0x1020, RUN.registers[3]);
    }

    @Test
    void exampleAveragesThroughTheDivisionBuiltIn() {
        // (1 + 2 + 4) / 3 as 16.16: 7 * 65536 / 3 = 152917.33.
        assertEquals(152917, Example.average(1, 2, 4));
        assertEquals(0x1011, RUN.registers[3]);
    }
}
