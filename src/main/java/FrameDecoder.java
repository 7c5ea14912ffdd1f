/**
 * Interprets byte-coded instructions held in RUN.memory, using 8-byte register slots from 6768, a
 * 16-bit stack pointer at 6800 inside the segment named by mem[6802], and a flags byte carried in
 * and out at 6764. Each pass of the main loop first runs the built-in routine picked by eip's low
 * byte: a saturating divide, an angle or side test, or a wall, plane or column renderer writing
 * 320-byte rows at 655360. It then pops a return address and decodes instructions, using
 * per-opcode words in RUN.registers, until a prefix switches back or an operation ends the method.
 * Locals such as flags, target, addr and operandSize serve both parts as scratch.
 */
public final class FrameDecoder {
    /**
     * Takes no arguments and returns nothing: all input and output goes through RUN.memory and
     * RUN.registers. On exit it writes flags back to 6764 as one byte, clears the byte at 2072,
     * puts eip - 1 in registers[3], and stores in three bytes at 6760 that address minus the
     * 24-bit value at 6780.
     */
    public static final void decodeFrame() {
        byte mem[] = RUN.memory;
        int eip = 0;
        int addr = 0;
        int flags = mem[6764] & 0xff;
        // target first holds the index at which the ring-buffer copy below stops. After that it is
        // scratch: the per-row texture step in the wall routine, the packed span step in the plane
        // routine, and a destination address in the decoder.
        int target = mem[1052];
        int upperEdge = 0;
        int lowerEdge = 0;
        int upperStep = 0;
        int lowerStep = 0;
        int upperTexture = 0;
        int upperMid = 0;
        int lowerMid = 0;
        // mem[6802] selects a 64 KB segment. The -4 lets stackBase + sp address the slot just
        // below the stack pointer for a push, and stackBase + sp + 8 the slot four bytes above it,
        // as the fetch and push code expect. Example: segment 2 and sp 0x100 give a push slot at
        // 0x200FC.
        int stackBase = (mem[6802] << 16) - 4;
        int[] registers;
        // Slots 18 to 22 hold the bases of five per-texture tables: column entries, width mask,
        // direct column pointer, column offsets and patch pointers. In the shown code every
        // texture index into them is a byte offset that is a multiple of 4 (a slot number shifted
        // left by 2).
        int columnTable = (registers = RUN.registers)[18];
        int columnMask = registers[19];
        int columnDirect = registers[20];
        int columnOffsets = registers[21];
        int patchBase = registers[22];
        // centerY is subtracted from the starting row in every column routine, so the row equal to
        // centerY samples exactly at textureMid and rows above it sample lower.
        byte centerY = mem[100];
        int operandSize;
        // move queued bytes into the 32-entry ring buffer at registers[17]
        while ((operandSize = mem[1050]) != target) {
            // The head index at 1050 moves in steps of two and wraps within 0 to 126, and the
            // destination index wraps every 32 entries through & 0x1f. Example: head 4 and stop
            // value 8 copy the bytes at 1799 and 1801, then the head equals 8 and the loop ends.
            mem[(mem[92]++ & 0x1f) + registers[17]] = mem[(mem[1050] = (byte) (operandSize + 2 & 0x7e)) + 1793];
        }
        // Each pass runs one built-in routine, or none, and then decodes instructions. continue
        // loop is how the -16 prefix hands control back to the routines, with eip's low byte
        // choosing the next one.
        loop:
        while (true) {
            // eax and edx are the little-endian 32-bit values in the slots at 6768 and 6784. The
            // char cast keeps bytes 0 and 1 unsigned, b2 << 24 >>> 8 places byte 2 without sign
            // extension, and byte 3 supplies the sign; the same pattern reads every 4-byte value
            // below.
            int eax = (char) (mem[6768] & 0xff | mem[6769] << 8) | mem[6770] << 24 >>> 8 | mem[6771] << 24;
            int edx = (char) (mem[6784] & 0xff | mem[6785] << 8) | mem[6786] << 24 >>> 8 | mem[6787] << 24;
            int op;
            // built-in routine selected by the low byte of eip; its result is stored at 6768
            compute:
            {
                // Values handled: -127 divide, -31 side test, 33 masked posts, 121 wall columns,
                // 78 plane spans, 17 angle, 0 nothing, and any other value one texture column. On
                // entry eip is 0, so nothing is computed and the fetch loop begins by popping a
                // return address off the stack.
                if ((op = (byte) eip) != -127) {
                    // The node tested here is addressed by the low three bytes of the slot at
                    // 6792; its two-byte fields at +10 and +14 select which of the three
                    // comparisons is used.
                    if (op == -31) {
                        int node;
                        int dx;
                        int dy;
                        // Only the sign bit of one expression is stored, so the result is 0 or 1;
                        // a shift count of -1 acts as 31 because Java uses only the low five bits.
                        // A zero 16-bit value at node+10 selects eax minus the value at node, XORed
                        // with the byte at node+15. A zero value at node+14 selects the value at
                        // node+4 minus edx, XORed with dx. Otherwise a cross product of whole units
                        // is used, each difference shifted right 16 first.
                        op = ((dx = mem[(node = (char) (mem[6792] & 0xff | mem[6793] << 8) | mem[6794] << 24 >>> 8) + 10]
                                & 0xff | mem[node + 11] << 8) != 0
                                ? (dy = mem[node + 14] & 0xff | mem[node + 15] << 8) != 0
                                ? dy * (eax - RUN.readInt(node) >> 16) - dx * (edx - RUN.readInt(node + 4) >> 16)
                                : RUN.readInt(node + 4) - edx ^ dx : eax - RUN.readInt(node) ^ mem[node + 15]) >>> -1;
                    } else if (op != 33) {
                        // Draws wall columns from the column held in the 4-byte value at 6808,
                        // stepping until stopColumn, with at least one column drawn. Its inputs
                        // come from a record at 2003344. eax and edx are the top and bottom screen
                        // edges in 12-bit fixed point; adding 4095 to the top makes >> 12 round it
                        // up. Per column it clamps to the 16-bit ceiling clip at clip and the
                        // floor clip 640 bytes on, marks plane rows, draws up to two pieces,
                        // updates the clips and steps every edge.
                        if (op == 121) {
                            int bottomFrac = edx;
                            int topFrac = eax + 4095;
                            int column;
                            // clip addresses this column's 16-bit ceiling clip entry at 1958944 +
                            // 2 * column; column 5 uses 1958954, and its floor clip entry is at
                            // 1959594.
                            int clip = ((column = RUN.readInt(6808)) << 1) + 1958944;
                            int segment = 2003344;
                            int lightTable = RUN.readInt(segment) + 1;
                            int scaleStep = RUN.readInt(20 + segment);
                            int topStep = RUN.readInt(-12 + segment);
                            int bottomStep = RUN.readInt(-16 + segment);
                            int ceilingPlane = RUN.readInt(-40 + segment) + 21;
                            int floorPlane = RUN.readInt(-36 + segment) + 21;
                            int stopColumn = RUN.readInt(104 + segment);
                            int midTextureMid = RUN.readInt(68 + segment) << 9;
                            int angleBase = RUN.readInt(28 + segment);
                            int textureOffset = RUN.readInt(76 + segment);
                            byte markFlags;
                            int floorMark = (markFlags = mem[92 + segment]) & 3;
                            byte masked = mem[44 + segment];
                            int scale = RUN.readInt(80 + segment);
                            int midTexture;
                            // A non-zero middle texture draws one piece over the whole clipped
                            // range. With none, the textures in upperTexture and operandSize are
                            // set up with their edges, steps and texture mids, and a zero slot
                            // leaves that piece out; the unset edges and steps stay 0.
                            if ((midTexture = RUN.readInt(32 + segment) << 2) == 0) {
                                // flags stops holding the emulated flags here. clip + flags later
                                // equals readInt(16 + segment) + 2 * column, the per-column 2-byte
                                // slot where pass 0 stores the texture column.
                                flags = RUN.readInt(16 + segment) - 1958944;
                                if ((upperTexture = RUN.readInt(36 + segment) << 2) != 0) {
                                    upperEdge = RUN.readInt(4 + segment) + 4095;
                                    upperStep = RUN.readInt(-8 + segment);
                                    upperMid = RUN.readInt(59 + segment) << 1;
                                }
                                // operandSize is borrowed as the second texture slot for the rest
                                // of this routine; the decoder resets it to 1 before every
                                // instruction, so nothing leaks into operand sizing.
                                if ((operandSize = RUN.readInt(40 + segment) << 2) != 0) {
                                    lowerEdge = RUN.readInt(48 + segment);
                                    lowerStep = RUN.readInt(-4 + segment);
                                    lowerMid = RUN.readInt(63 + segment) << 1;
                                }
                            }
                            // distance is widened to long so its product with the table entry in
                            // the texture-column formula is formed in 64 bits before the >> 16.
                            long distance = RUN.readInt(112 + segment);
                            columns:
                            while (true) {
                                int top;
                                int ceilingLimit;
                                // The top is raised to one row below the ceiling clip value, and
                                // the bottom below is lowered to one row above the floor clip
                                // value, so the drawn range stays strictly between the two clip
                                // entries.
                                if ((top = topFrac >> 12) < (ceilingLimit = (mem[clip] & 0xff | mem[clip + 1] << 8) + 1)) {
                                    top = ceilingLimit;
                                }
                                int bottom;
                                int clipAddress;
                                int floorLimit;
                                if ((bottom = bottomFrac >> 12) > (floorLimit = (mem[clipAddress = clip + 640] & 0xff
                                        | mem[clipAddress + 1] << 8) - 1)) {
                                    bottom = floorLimit;
                                }
                                int textureMid = midTextureMid;
                                // bottom becomes exclusive, so op = bottom - top is the row count.
                                // start is one row above top because the drawing loop adds 320
                                // before its first write. Example: top 10 and bottom 13 give
                                // bottom 14, op 4 and start 9.
                                bottom++;
                                int start = top - 1;
                                op = bottom - top;
                                // pass -1 finishes the column after one piece; pass 2 runs two
                                // pieces and then the pass-0 step. textureColumn -1 means not yet
                                // computed for this column, which is safe as a marker because the
                                // >>> 16 result is never negative.
                                int pass = -1;
                                int textureColumn = -1;
                                int clipValue = -1;
                                // A non-negative markFlags records the ceiling-plane range from
                                // ceilingLimit to the row above the wall, capped at floorLimit;
                                // the top row goes at ceilingPlane + column and the bottom 322
                                // bytes on. Rows are stored as single bytes and read back with &
                                // 0xff by the plane routine, and an empty range records nothing.
                                if (markFlags >= 0) {
                                    int planeBottom = start;
                                    if (start > floorLimit) {
                                        planeBottom = floorLimit;
                                    }
                                    if (ceilingLimit <= planeBottom) {
                                        mem[ceilingPlane + column] = (byte) ceilingLimit;
                                        mem[ceilingPlane + column + 322] = (byte) planeBottom;
                                    }
                                }
                                // floorMark is the low two bits of markFlags; when both are clear
                                // the floor-plane range from the row after the wall down to
                                // floorLimit is recorded the same way.
                                if (floorMark == 0) {
                                    int planeTop = bottom;
                                    if (bottom < ceilingLimit) {
                                        planeTop = ceilingLimit;
                                    }
                                    if (planeTop <= floorLimit) {
                                        mem[floorPlane + column] = (byte) planeTop;
                                        mem[floorPlane + column + 322] = (byte) floorLimit;
                                    }
                                }
                                int texture = midTexture;
                                // With no middle texture, the first piece uses the operandSize
                                // texture from start + 1 down to lowerEdge >> 12, capped at
                                // floorLimit, and its end row becomes the ceiling clip; an empty
                                // piece sets that clip to start. Without that texture nothing is
                                // drawn and the ceiling clip becomes ceilingLimit - 1, or start
                                // when ceiling rows are marked.
                                if (midTexture == 0) {
                                    clipAddress = clip;
                                    pass = 2;
                                    texture = operandSize;
                                    if (operandSize != 0) {
                                        if ((clipValue = lowerEdge >> 12) > floorLimit) {
                                            clipValue = floorLimit;
                                        }
                                        textureMid = lowerMid;
                                        lowerEdge += lowerStep;
                                        if ((op = clipValue - start) <= 0) {
                                            clipValue = start;
                                        }
                                    } else {
                                        op = 0;
                                        clipValue = ceilingLimit - 1;
                                        if (markFlags >= 0) {
                                            clipValue = start;
                                        }
                                    }
                                }
                                draw:
                                while (true) {
                                    if (op > 0) {
                                        // The texture column, the light colormap in addr and the
                                        // step in target are computed once per column, on the
                                        // first piece that reaches here, and reused by later
                                        // pieces and by the pass-0 store.
                                        if (textureColumn < 0) {
                                            // The column's angle from the 4-byte table at 1867808
                                            // plus angleBase, shifted right 19, indexes a 4-byte
                                            // table at 1641092. That entry times distance >> 16 is
                                            // subtracted from textureOffset, and >>> 16 keeps the
                                            // whole texel column.
                                            textureColumn = textureOffset - (int) (RUN.readInt((RUN.readInt((column << 2) + 1867808) + angleBase >> 19 << 2)
                                                    + 1641092) * distance >> 16) >>> 16;
                                            int lightIndex;
                                            // scale >> 12 picks one of 48 four-byte light entries;
                                            // anything from 48 up is capped at the last one, 47.
                                            if ((lightIndex = scale >> 12) > 47) {
                                                lightIndex = 47;
                                            }
                                            // 2^41 / scale is the per-row step in the format read
                                            // by frac >>> 25. Example: scale 0x10000 gives 1 <<
                                            // 25, one texel per row; doubling the scale halves the
                                            // step.
                                            target = (int) (2199023255552L / scale);
                                            int lightEntry;
                                            // lightTable was offset by 1, so bytes 1 and 2 of each
                                            // 4-byte entry land in bits 8 to 23. addr is therefore
                                            // a 256-byte aligned colormap base, and OR-ing a texel
                                            // byte into it selects that texel's mapped colour.
                                            addr = (char) (mem[lightEntry = (lightIndex << 2) + lightTable] << 8) | mem[lightEntry + 1] << 24 >>> 8;
                                        }
                                        // Pass 0 draws nothing: op holds clip + flags here, and
                                        // the 16-bit texture column is stored at that address
                                        // before the column ends.
                                        if (pass == 0) {
                                            mem[op] = (byte) textureColumn;
                                            mem[op + 1] = (byte) (textureColumn >> 8);
                                            break;
                                        }
                                        int columnIndex;
                                        int lumpEntry;
                                        int patch;
                                        int columnData;
                                        // The texture's column-entry base plus 2 * (textureColumn
                                        // & width mask) gives a signed 16-bit entry. A positive
                                        // entry names a patch whose data pointer is at patchBase +
                                        // 4 * patch; zero or negative uses the texture's own
                                        // pointer at columnDirect. A zero pointer stops the
                                        // routine.
                                        if ((columnData = RUN.readInt((patch = mem[lumpEntry = RUN.readInt(texture + columnTable)
                                                + (columnIndex = (RUN.readInt(texture + columnMask) & textureColumn) << 1)] & 0xff | mem[lumpEntry + 1] << 8) > 0
                                                ? (patch << 2) + patchBase : texture + columnDirect)) == 0) {
                                            break columns;
                                        }
                                        int offsetEntry;
                                        // source is the column's data start: the pointer plus an
                                        // unsigned 16-bit offset from the texture's offset table
                                        // at the same columnIndex.
                                        int source = (char) (mem[offsetEntry = columnIndex + RUN.readInt(texture + columnOffsets)] & 0xff | mem[offsetEntry + 1] << 8)
                                                + columnData;
                                        // frac starts one row above the first pixel and the loop
                                        // adds target before each sample, so row start + 1 reads
                                        // frac0 + target. >>> 25 keeps 7 bits, so the column wraps
                                        // every 128 texels.
                                        int frac = (start - centerY) * target + textureMid;
                                        // 655360 is the screen base and rows are 320 bytes wide,
                                        // so row 10, column 5 is at 655360 + 3205.
                                        int dest = start * 320 + column + 655360;
                                        do {
                                            dest += 320;
                                            mem[dest] = mem[mem[((frac += target) >>> 25) + source] & 0xff | addr];
                                        } while (--op > 0);
                                    }
                                    while (true) {
                                        // Each finished piece leaves its clip value as a
                                        // little-endian 16-bit entry at clipAddress; clipValue -1
                                        // becomes 0xFFFF.
                                        mem[clipAddress] = (byte) clipValue;
                                        mem[clipAddress + 1] = (byte) (clipValue >> 8);
                                        // With pass -1 the column is closed: the floor-side entry
                                        // just received -1 and the ceiling entry is copied from
                                        // the two bytes at 1839876.
                                        if (pass < 0) {
                                            mem[clip] = mem[1839876];
                                            mem[clip + 1] = mem[1839877];
                                            break;
                                        }
                                        // After the first piece, pass 2 moves to the floor-side
                                        // entry with bottom as its default. The upperTexture piece
                                        // runs from max(upperEdge >> 12, ceilingLimit) to bottom
                                        // and leaves its top edge in the floor clip; upperEdge
                                        // steps even when that piece is empty. With no such
                                        // texture and floorMark non-zero, pass becomes 0 and the
                                        // floor clip is left as it was.
                                        if (--pass != 0) {
                                            clipAddress += 640;
                                            clipValue = bottom;
                                            texture = upperTexture;
                                            if (upperTexture != 0) {
                                                int edge;
                                                if ((edge = upperEdge >> 12) < ceilingLimit) {
                                                    edge = ceilingLimit;
                                                }
                                                upperEdge += upperStep;
                                                if ((op = bottom - edge) > 0) {
                                                    clipValue = edge;
                                                    start = edge - 1;
                                                    textureMid = upperMid;
                                                    continue draw;
                                                }
                                                continue;
                                            }
                                            if (floorMark == 0) {
                                                continue;
                                            }
                                            pass = 0;
                                        }
                                        // op becomes the per-column store address. When masked is
                                        // non-zero, continue draw runs pass 0, which computes the
                                        // texture column if no piece drew and stores it there;
                                        // otherwise the column ends.
                                        op = clip + flags;
                                        if (masked == 0) {
                                            break;
                                        }
                                        continue draw;
                                    }
                                    break;
                                }
                                // Every per-column value advances by its step; ending through
                                // break compute means nothing is stored at 6768.
                                column++;
                                clip += 2;
                                topFrac += topStep;
                                bottomFrac += bottomStep;
                                scale += scaleStep;
                                if (column >= stopColumn) {
                                    break compute;
                                }
                            }
                            // Reached only through break columns when a column pointer is zero:
                            // eip steps back by 2 and the break leaves the main loop, so the
                            // method returns with the clip and plane writes already made for
                            // earlier columns.
                            eip -= 2;
                            break;
                        }
                        // Draws the horizontal spans of one plane, column by column. Rows are kept
                        // multiplied by 4 so they index 4-byte tables directly: the span start per
                        // row at 1870752 and the per-row caches from 1958144. A row that leaves
                        // the plane's range is drawn from its recorded start up to addr - 1.
                        if (op == 78) {
                            // eax picks a 512-byte light row holding 128 four-byte colormap
                            // addresses; the span's distance selects the entry.
                            int lightRow = (eax << 9) + 1840096;
                            int colormap;
                            // A non-zero value at 104 is a fixed colormap used for every span;
                            // zero means the colormap is looked up per span from the light row.
                            int fixedColormap = colormap = RUN.readInt(104);
                            addr = edx;
                            // addr is the current column, starting at edx. Plane rows are bytes at
                            // spans and 322 bytes further, the same layout the column routine
                            // writes.
                            int spans = edx + RUN.readInt(6816) + 8;
                            int lastColumn = RUN.readInt(6808);
                            int source = RUN.readInt(0);
                            int planeHeight = RUN.readInt(12);
                            int viewAngle = RUN.readInt(16);
                            int viewX = RUN.readInt(20);
                            int viewY = RUN.readInt(28);
                            long xScale = RUN.readInt(48);
                            long yScale = RUN.readInt(52);
                            while (true) {
                                // prevTop and nextTop are this and the next column's top rows,
                                // times 4. After spans++, spans + 321 is 322 bytes past the old
                                // position, giving the matching bottom rows. flags is reused as
                                // the mode: it starts non-zero for the top side, and 0 means the
                                // bottom side.
                                int prevTop = (mem[spans] & 0xff) << 2;
                                spans++;
                                int nextTop = (mem[spans] & 0xff) << 2;
                                int prevBottom = (mem[flags = spans + 321] & 0xff) << 2;
                                int nextBottom = (mem[flags + 1] & 0xff) << 2;
                                while (true) {
                                    int row;
                                    // Bottom side: while prevBottom is below nextBottom and not
                                    // above prevTop, that row closes and prevBottom moves up by 4;
                                    // when neither holds, the column's new rows are opened and the
                                    // next column begins.
                                    if (flags == 0) {
                                        row = prevBottom;
                                        if (prevBottom <= nextBottom || row < prevTop) {
                                            if (prevTop > nextBottom) {
                                                prevTop = nextBottom + 1;
                                            }
                                            // Rows entering the next column's range get addr as
                                            // their span start, from the top and from the bottom.
                                            // Then addr advances and the routine ends once it has
                                            // passed lastColumn.
                                            for (; nextTop < prevTop; nextTop += 4) {
                                                mem[nextTop + 1870752] = (byte) addr;
                                                mem[nextTop + 1870753] = (byte) (addr >> 8);
                                            }
                                            if (row < nextTop) {
                                                row = nextTop - 1;
                                            }
                                            for (; nextBottom > row; nextBottom -= 4) {
                                                mem[nextBottom + 1870752] = (byte) addr;
                                                mem[nextBottom + 1870753] = (byte) (addr >> 8);
                                            }
                                            if (addr++ > lastColumn) {
                                                break compute;
                                            }
                                            break;
                                        }
                                        prevBottom -= 4;
                                    } else {
                                        // Top side: while prevTop is above nextTop and not past
                                        // prevBottom, that row closes and prevTop moves down by 4;
                                        // otherwise the mode switches to the bottom side.
                                        if (prevTop >= nextTop || prevTop > prevBottom) {
                                            flags = 0;
                                            continue;
                                        }
                                        row = prevTop;
                                        prevTop += 4;
                                    }
                                    int spanStart;
                                    int count;
                                    // count = spanStart - addr is negative for a span to draw, and
                                    // the loop runs until it reaches 0. Example: start 10 with
                                    // addr 14 draws columns 10 to 13; a span starting at addr
                                    // draws nothing.
                                    if ((count = (spanStart = mem[row + 1870752] & 0xff | mem[row + 1870753] << 8) - addr) < 0) {
                                        // row is four times the screen row, so row * 80 is the
                                        // row's byte offset at 320 bytes per row.
                                        int dest = row * 80 + spanStart + 655360;
                                        int cache = row + 1958144;
                                        int rowDistance;
                                        // Each row's cache holds the plane height it was last
                                        // computed for. On a change the loop writes four values:
                                        // the height at cache, rowDistance 86592 bytes lower, the
                                        // x step 2400 below that, and the y step 800 above the x
                                        // step. Its last pass, with remaining -1, only changes
                                        // locals. The else branch reads back the same three
                                        // addresses.
                                        if (RUN.readInt(cache) != planeHeight) {
                                            int value = planeHeight;
                                            // rowDistance is planeHeight times the per-row factor
                                            // at cache + 2080, in 16.16 fixed point.
                                            rowDistance = (int) ((long) planeHeight * RUN.readInt(2080 + cache) >> 16);
                                            int remaining = 3;
                                            do {
                                                mem[cache] = (byte) value;
                                                mem[cache + 1] = (byte) (value >> 8);
                                                mem[cache + 2] = (byte) (value >> 16);
                                                mem[cache + 3] = (byte) (value >> 24);
                                                if (--remaining == 0) {
                                                    cache += 800;
                                                    // target packs both steps as 16-bit halves, x >> 6
                                                    // in the low half and y >> 6 in the high half, so a
                                                    // single add advances both coordinates.
                                                    target = (char) (value >> 6) | (value = (int) (yScale * rowDistance >> 16)) >> 6 << 16;
                                                } else if (remaining == 1) {
                                                    cache -= 2400;
                                                    value = (int) (xScale * rowDistance >> 16);
                                                } else {
                                                    cache -= 86592;
                                                    value = rowDistance;
                                                }
                                            } while (remaining >= 0);
                                        } else {
                                            int cached = cache - 86592;
                                            rowDistance = RUN.readInt(cached);
                                            cached -= 2400;
                                            char xStep = (char) (((char) (mem[cached] & 0xff | mem[cached + 1] << 8)
                                                    | mem[cached + 2] << 16) >> 6);
                                            cached += 800;
                                            target = xStep | ((char) (mem[cached] & 0xff | mem[cached + 1] << 8) | mem[cached + 2] << 16)
                                                    >> 6 << 16;
                                        }
                                        int length;
                                        // length is the per-column factor at 1961024 times
                                        // rowDistance. The column angle plus viewAngle, >>> 19,
                                        // gives a 4-byte index into tables at 1665668 and 1657476.
                                        // The first product plus viewX fills the high half; the
                                        // second plus viewY, each >> 6, is subtracted from the low
                                        // half.
                                        int position = ((int) ((long) (length = (int) ((long) RUN.readInt((spanStart << 2) + 1961024) * rowDistance
                                                >> 16))
                                                * RUN.readInt((op = RUN.readInt((spanStart << 2) + 1867808) + viewAngle >>> 19 << 2) + 1665668)
                                                >> 16) + viewX >> 6 << 16)
                                                - ((int) ((long) RUN.readInt(op + 1657476) * length >> 16) + viewY >> 6);
                                        if (fixedColormap == 0) {
                                            int lightLevel;
                                            // rowDistance >> 20, capped at 127, picks one of the
                                            // 128 entries in the light row.
                                            if ((lightLevel = rowDistance >> 20) > 127) {
                                                lightLevel = 127;
                                            }
                                            colormap = RUN.readInt((lightLevel << 2) + lightRow);
                                        }
                                        do {
                                            // position >>> 26 is a 6-bit x and (position >> 4) &
                                            // 0xfc0 is bits 10 to 15 times 64, so the texel is y *
                                            // 64 + x in a 4096-byte texture. Example: bits 31-26
                                            // equal to 5 and bits 15-10 equal to 3 give 197.
                                            mem[dest++] = mem[mem[(position >> 4 & 0xfc0) + (position >>> 26) + source] & 0xff | colormap];
                                            position += target;
                                        } while (++count < 0);
                                    }
                                }
                            }
                        }
                        if (op == 17) {
                            // Returns an angle for the point (eax, edx) relative to the 4-byte
                            // values at 20 and 28. angle starts at Integer.MAX_VALUE and is shaped
                            // by the signs and by which of dx and dy is larger into a value XOR-ed
                            // with a table entry: 0 keeps the entry and -1 gives its complement.
                            // The swaps keep dy no larger than dx.
                            int angle = Integer.MAX_VALUE;
                            int dy;
                            if ((dy = edx - RUN.readInt(28)) < 0) {
                                angle++;
                                dy = -dy;
                            }
                            int dx;
                            int swap;
                            // Example: dx 0x10000 and dy 0x8000, both positive, make angle 0, and
                            // the index is 0x40000 / 256 * 4 = 4096, so the result is the entry at
                            // 1698436 + 4096.
                            if ((dx = eax - RUN.readInt(20)) >= 0) {
                                angle >>= 1;
                                if (dx > dy) {
                                    angle >>= -1;
                                } else {
                                    swap = dx;
                                    dx = dy;
                                    dy = swap;
                                }
                            } else if ((dx = -dx) <= dy) {
                                angle = (angle >> 1) + (angle >> 30);
                                swap = dx;
                                dx = dy;
                                dy = swap;
                            }
                            int divisor;
                            int index;
                            // dy * 8 / (dx >> 8) equals dy * 2048 / dx, at most 2048 after the
                            // swaps, times 4 bytes per entry. A zero divisor, or an index with any
                            // bit from 13 up, falls back to 8192, the entry for dy equal to dx.
                            if ((divisor = dx >> 8) == 0 || (index = (dy << 3) / divisor << 2) >> 13 != 0) {
                                index = 8192;
                            }
                            op = angle ^ RUN.readInt(index + 1698436);
                        } else {
                            if (op == 0) {
                                break compute;
                            }
                            // eax is the texture slot and edx the texture column. When eip is
                            // above 1048575 nothing is drawn, and the column data address is
                            // stored in 6768 instead.
                            int base;
                            int columnIndex;
                            int lumpEntry;
                            int patch;
                            int columnData;
                            // Same column lookup as the wall routine, with eax as the texture slot
                            // (times 4) and edx as the column.
                            if ((columnData = RUN.readInt((patch = mem[lumpEntry = (columnIndex = (edx & RUN.readInt((base = eax << 2) + columnMask)) << 1)
                                    + RUN.readInt(base + columnTable)] & 0xff | mem[lumpEntry + 1] << 8) > 0 ? (patch << 2) + patchBase : base + columnDirect))
                                    == 0) {
                                // A zero column pointer steps eip back by 2, and the break leaves
                                // the main loop, so the method returns without storing a result.
                                eip -= 2;
                                break;
                            }
                            int offsetEntry;
                            op = columnData + (char) (mem[offsetEntry = columnIndex + RUN.readInt(base + columnOffsets)] & 0xff | mem[offsetEntry + 1] << 8);
                            if (eip <= 1048575) {
                                int top;
                                int count;
                                // Draws rows mem[1] to mem[0] inclusive at the x in the low two
                                // bytes of the slot at 6792; a count of 0 still draws one pixel,
                                // and a negative count draws none. The step at 1839871 is scaled
                                // by 4, and textureMid comes from bytes 4 to 6 shifted left 9.
                                if ((count = (mem[0] & 0xff) - (top = mem[1] & 0xff)) >= 0) {
                                    // The bytes at 1839833 and 1839834 become bits 8 to 23, a
                                    // 256-byte aligned colormap base.
                                    int colormap = (char) (mem[1839833] << 8) | mem[1839834] << 24 >>> 8;
                                    int step;
                                    int frac = (top - centerY) * (step = RUN.readInt(1839871) << 2)
                                            + (((char) (mem[4] & 0xff | mem[5] << 8) | mem[6] << 16) << 9);
                                    int dest = top * 320 + (mem[6792] & 0xff | mem[6793] << 8) + 655360;
                                    do {
                                        mem[dest] = mem[mem[(frac >>> 25) + op] & 0xff | colormap];
                                        frac += step;
                                        dest += 320;
                                    } while (--count >= 0);
                                }
                                break compute;
                            }
                        }
                    } else {
                        // Draws the posts of one masked column at x = eax, reading post data from
                        // edx. The 4-byte values at 0, 12, 16 and 20 give the top screen position,
                        // the two clip bases and the 16.16 scale. Each post's rows are its byte
                        // offsets times the scale plus the top, >> 16, clamped to the clip
                        // entries.
                        int textureMid = ((char) (mem[4] & 0xff | mem[5] << 8) | mem[6] << 16) << 9;
                        int ceilingClip = RUN.readInt(12) + eax;
                        int x = eax;
                        int clipEntry;
                        // Clip entries are 2 bytes, so base + 2x: ceilingClip already includes eax
                        // once and the index adds it again. x = 5 reads 10 bytes past the base.
                        int clipTop = mem[clipEntry = ceilingClip + eax] & 0xff | mem[clipEntry + 1] << 8;
                        int floorEntry;
                        int clipBottom = (mem[floorEntry = eax + (RUN.readInt(16) + eax)] & 0xff | mem[floorEntry + 1] << 8) - 1;
                        addr = RUN.readInt(20);
                        int topScreen = RUN.readInt(0);
                        int step;
                        // target is twice the step because the draw loop writes two rows per
                        // iteration.
                        target = (step = RUN.readInt(1839871) << 2) << 1;
                        int colormap = (char) (mem[1839833] << 8) | mem[1839834] << 24 >>> 8;
                        byte topDelta;
                        // A top byte of -1 ends the posts. A post is a top byte, a length byte,
                        // one byte, length data bytes and one trailing byte, so the next one
                        // starts length + 4 bytes on, and data starts at edx + 3.
                        while ((topDelta = mem[edx]) != -1) {
                            int source;
                            int length;
                            edx += (length = mem[(source = edx + 3) - 2] & 0xff) + 4;
                            int postTop;
                            int bottom;
                            // bottom = (topDelta + length) * scale + topScreen >> 16, capped at
                            // clipBottom. Example: topDelta 2, length 3, scale 0x10000 and
                            // topScreen 0x50000 give postTop 0x70000, top 7 and bottom 10.
                            if ((bottom = length * addr + (postTop = (topDelta & 0xff) * addr + topScreen) >> 16) > clipBottom) {
                                bottom = clipBottom;
                            }
                            int top;
                            if ((top = postTop >> 16) < clipTop) {
                                top = clipTop;
                            }
                            int count;
                            if ((count = bottom - top) > 0) {
                                // Subtracting topDelta << 25 rebases frac so that texel 0 is the
                                // post's first data byte at source.
                                int frac = (top - centerY) * step - (topDelta << 25) + textureMid;
                                int dest = top * 320 + x + 655360;
                                // Two rows per pass: dest + 320 gets frac + step, then dest moves
                                // 640 and gets frac + 2 * step. Rows top + 1 to bottom are drawn;
                                // with count 3, as in the example above, rows 8 and 9 come from
                                // the first pass and row 10 from the early break.
                                do {
                                    mem[dest + 320] = mem[mem[(frac + step >>> 25) + source] & 0xff | colormap];
                                    if (count <= 1) {
                                        break;
                                    }
                                    dest += 640;
                                    mem[dest] = mem[mem[((frac += target) >>> 25) + source] & 0xff | colormap];
                                    count -= 2;
                                } while (count > 0);
                            }
                        }
                        // The routine's result is the next column, x + 1.
                        op = x + 1;
                    }
                } else {
                    // 16.16 fixed-point division, saturating on overflow
                    long quotient;
                    // Saturates when edx is zero or the quotient does not fit an int. (edx ^ eax) >>
                    // -1 is -1 when the signs differ, which turns Integer.MAX_VALUE into
                    // Integer.MIN_VALUE by overflow. eax 0x8000 and edx 1 give 0x80000000 as a long,
                    // which does not fit, so the result is Integer.MAX_VALUE.
                    if (edx == 0 || (op = (int) (quotient = ((long) eax << 16) / edx)) != quotient) {
                        op = Integer.MAX_VALUE - ((edx ^ eax) >> -1);
                    }
                }
                // Every routine that reaches here stores op as the new little-endian value of the
                // slot at 6768; routines ending with break compute store nothing.
                mem[6768] = (byte) op;
                mem[6769] = (byte) (op >> 8);
                mem[6770] = (byte) (op >> 16);
                mem[6771] = (byte) (op >> 24);
            }
            // decode and execute instructions
            int info = 0;
            fetch:
            while (true) {
                int stackTop;
                // Pops a return address: three bytes at stack pointer plus segment become eip, so
                // code addresses are 24-bit. stackTop ends as sp + 4 in its low 16 bits, plus op
                // when info's low byte is negative, which drops extra stack bytes.
                eip = (char) (mem[(stackTop = (char) (mem[6800] & 0xff | mem[6801] << 8) + stackBase + 8) - 4] & 0xff | mem[stackTop - 3] << 8)
                        | mem[stackTop - 2] << 16;
                if ((byte) info < 0) {
                    stackTop += op;
                }
                while (true) {
                    // Stores the low 16 bits of stackTop as the stack pointer. A call reaches here
                    // through break with stackTop = sp + stackBase, whose low 16 bits are sp - 4,
                    // so the call's three-byte store becomes a push.
                    mem[6800] = (byte) stackTop;
                    mem[6801] = (byte) (stackTop >> 8);
                    execute:
                    while (true) {
                        // The opcode and the byte after it are read together and eip moves past
                        // both; paths that use fewer bytes step eip back. info is the opcode's
                        // word from registers 512 to 767, at 640 plus the signed opcode.
                        int opcode = mem[eip];
                        eip += 2;
                        op = mem[eip - 1];
                        info = registers[opcode + 640];
                        // operandSize 1 means 32-bit operands and the 102 prefix sets -1 for
                        // 16-bit. Checks of the form operandSize >= (info & 2) select 4-byte
                        // handling only when operandSize is 1 and info & 2 is 0.
                        operandSize = 1;
                        int operand;
                        storeResult:
                        {
                            operate:
                            {
                                fixedTarget:
                                {
                                    immediateDone:
                                    {
                                        readImmediate:
                                        {
                                            // info & 1 means op is already an addressing byte. Bit
                                            // 4 with 0x20 is either a byte-offset conditional jump
                                            // (negative info) or a byte immediate to a fixed
                                            // target; bit 4 without 0x20 reads a 4-byte immediate
                                            // starting with op.
                                            if ((info & 1) == 0) {
                                                if ((info & 4) != 0) {
                                                    if ((info & 0x20) == 0) {
                                                        break readImmediate;
                                                    }
                                                    if (info >= 0) {
                                                        break fixedTarget;
                                                    }
                                                    // opcode << -1 moves the opcode's low bit to the
                                                    // sign, and the condition word in info selects a
                                                    // flag term. Subtracting a positive term from
                                                    // Integer.MIN_VALUE wraps to a positive number, so
                                                    // an odd opcode jumps only when the term is 0 and an
                                                    // even one only when it is positive. A taken jump
                                                    // adds the signed byte op to eip.
                                                    if ((opcode << -1) - (flags - ((byte) flags & info) & info >>> 16) < 0) {
                                                        eip += op;
                                                    }
                                                    continue;
                                                }
                                                while (true) {
                                                    // 512 marks a two-byte opcode whose second byte
                                                    // indexes registers 896 to 1151. Values up to -113
                                                    // are conditional jumps taking a signed 16-bit
                                                    // offset from the next two bytes; eip then skips all
                                                    // four offset bytes.
                                                    if (info == 512) {
                                                        info = registers[opcode = op + 1024];
                                                        if (op <= -113) {
                                                            if ((opcode << -1) - (flags - ((byte) flags & info) & info >>> 16) < 0) {
                                                                eip += mem[eip] & 0xff | mem[eip + 1] << 8;
                                                            }
                                                            eip += 4;
                                                            continue execute;
                                                        }
                                                    } else {
                                                        // info above 32 is a one-byte instruction acting on
                                                        // a fixed target; eip steps back because op was not
                                                        // part of it.
                                                        if (info > 32) {
                                                            eip--;
                                                            break fixedTarget;
                                                        }
                                                        if (info != 32) {
                                                            // String operations use one byte, so eip steps back.
                                                            // addr still holds the last prefix byte, and -14 and
                                                            // -13 become 1 and 2 after adding 15; with either,
                                                            // count is the 24-bit value at 6776 and zero skips
                                                            // the instruction. The destination pointer comes
                                                            // from the slot at 6824 and is written back through
                                                            // storeResult.
                                                            eip--;
                                                            int count = 1;
                                                            addr += 15;
                                                            if (addr <= 2 && (count = (char) (mem[6776] & 0xff
                                                                    | mem[6777] << 8) | mem[6778] << 16) == 0) {
                                                                continue execute;
                                                            }
                                                            target = 6824;
                                                            operand = (char) (mem[6824] & 0xff | mem[6825] << 8)
                                                                    | mem[6826] << 24 >>> 8;
                                                            if (info == 8) {
                                                                // info 8 copies from the pointer at 6816 to the
                                                                // destination, byte by byte, or for opcode -91 in
                                                                // 2-byte pairs with count scaled to 4 or 2 bytes per
                                                                // element by operandSize.
                                                                int source = (char) (mem[6816] & 0xff | mem[6817] << 8)
                                                                        | mem[6818] << 24 >>> 8;
                                                                if (opcode != -91) {
                                                                    do {
                                                                        mem[operand++] = mem[source++];
                                                                    } while (--count != 0);
                                                                } else {
                                                                    count *= operandSize + 3;
                                                                    do {
                                                                        mem[operand] = mem[source];
                                                                        operand += 2;
                                                                        source += 2;
                                                                        mem[operand - 1] = mem[source - 1];
                                                                        count -= 2;
                                                                    } while (count != 0);
                                                                }
                                                                mem[6816] = (byte) source;
                                                                mem[6817] = (byte) (source >> 8);
                                                                mem[6818] = (byte) (source >> 16);
                                                            } else {
                                                                byte byte0 = mem[6768];
                                                                if (info != 2) {
                                                                    if (addr > 2) {
                                                                        flags = 0;
                                                                        // Without a repeat prefix this searches down from
                                                                        // the destination in 664-byte steps while above
                                                                        // 1872352, for an entry whose first 12 bytes equal
                                                                        // the low four bytes of the slots at 6768, 6776 and
                                                                        // 6784. The check ends at registerSlot 6784, whose
                                                                        // low byte is negative. A match stores the entry
                                                                        // address at 6824 with flags 0; no match leaves
                                                                        // flags 64.
                                                                        while (operand > 1872352) {
                                                                            operand -= 664;
                                                                            int entry = operand;
                                                                            for (int registerSlot = 6768; mem[registerSlot] == mem[entry]
                                                                                    && mem[registerSlot + 1] == mem[entry + 1]
                                                                                    && mem[registerSlot + 2] == mem[entry + 2]
                                                                                    && mem[registerSlot + 3] == mem[entry + 3]; registerSlot += 8, entry += 4) {
                                                                                if ((byte) registerSlot < 0) {
                                                                                    break storeResult;
                                                                                }
                                                                            }
                                                                        }
                                                                        flags += 64;
                                                                        continue execute;
                                                                    }
                                                                    int match;
                                                                    // With a repeat prefix, bytes are compared to eax's
                                                                    // low byte: match is 2 on equal and 1 otherwise, and
                                                                    // scanning continues while match equals addr, so -13
                                                                    // repeats while equal and -14 while different. flags
                                                                    // becomes 64 after an equal byte and 32 after a
                                                                    // different one.
                                                                    do {
                                                                        match = 2;
                                                                        if (byte0 != mem[operand++]) {
                                                                            match = 1;
                                                                        }
                                                                    } while (--count != 0 && match == addr);
                                                                    flags = match << 5;
                                                                } else if (opcode != -85) {
                                                                    // info 2 fills with eax's low byte, or for opcode
                                                                    // -85 with its low 2 bytes, or 4 bytes when
                                                                    // operandSize is 1, per element.
                                                                    do {
                                                                        mem[operand++] = byte0;
                                                                    } while (--count != 0);
                                                                } else {
                                                                    byte byte1 = mem[6769];
                                                                    byte byte2 = mem[6770];
                                                                    byte byte3 = mem[6771];
                                                                    do {
                                                                        mem[operand] = byte0;
                                                                        operand += 2;
                                                                        mem[operand - 1] = byte1;
                                                                        if (operandSize >= 0) {
                                                                            mem[operand] = byte2;
                                                                            operand += 2;
                                                                            mem[operand - 1] = byte3;
                                                                        }
                                                                    } while (--count != 0);
                                                                }
                                                            }
                                                            // Only with a repeat prefix is the remaining count
                                                            // written back to 6776; the copy and fill loops end
                                                            // with it at 0, while a scan may stop early.
                                                            if (addr <= 2) {
                                                                mem[6776] = (byte) count;
                                                                mem[6777] = (byte) (count >> 8);
                                                                mem[6778] = (byte) (count >> 16);
                                                                mem[6779] = (byte) (count >> 24);
                                                            }
                                                            break storeResult;
                                                        }
                                                        if (opcode != 102) {
                                                            eip--;
                                                            // A prefix consumes one byte and is remembered in
                                                            // addr. -16 leaves the decoder for the built-in
                                                            // routine picked by eip's low byte, with slots 0 and
                                                            // 2 re-read as eax and edx.
                                                            addr = opcode;
                                                            if (opcode != -16) {
                                                                continue execute;
                                                            }
                                                            continue loop;
                                                        }
                                                        // 102 is the 16-bit prefix: the following byte is
                                                        // decoded as the opcode with operandSize -1, and op
                                                        // is re-read so it again holds the byte after the
                                                        // opcode, as in the unprefixed path.
                                                        opcode = op;
                                                        info = registers[op + 640];
                                                        operandSize = -1;
                                                        if ((info & 1) == 0) {
                                                            op = mem[eip++];
                                                            if ((info & 4) != 0) {
                                                                break readImmediate;
                                                            }
                                                            continue;
                                                        }
                                                    }
                                                    op = mem[eip++];
                                                    break;
                                                }
                                            }
                                            // operand is the slot of op's low three bits and
                                            // target the slot of bits 3 to 5, each 8 bytes apart
                                            // from 6768. Both top bits set, op >> 6 == -1 for a
                                            // signed byte, means a register operand, so no memory
                                            // address is formed.
                                            operand = (op << 3 & 0x38) + 6768;
                                            addressDone:
                                            {
                                                if (info <= 65535) {
                                                    target = (op & 0x38) + 6768;
                                                    if ((info & 2) == 0) {
                                                        if (op >> 6 == -1) {
                                                            break addressDone;
                                                        }
                                                    } else {
                                                        // For byte operands (info & 2), register numbers 4
                                                        // to 7 name the second byte of slots 0 to 3: 6800 -
                                                        // 31 = 6769 and 6824 - 31 = 6793.
                                                        if (target >= 6800) {
                                                            target -= 31;
                                                        }
                                                        if (op >> 6 == -1) {
                                                            if (operand >= 6800) {
                                                                operand -= 31;
                                                            }
                                                            break addressDone;
                                                        }
                                                    }
                                                } else {
                                                    // info above 65535 marks a group opcode: op's bits 3
                                                    // to 5, OR-ed with info >> 16, pick the real info
                                                    // word and opcode, and the new word's high half
                                                    // names the target slot.
                                                    target = (info = registers[opcode = op & 0x38 | info >> 16]) >> 16;
                                                    if (op >> 6 == -1) {
                                                        if ((info & 2) != 0 && operand >= 6800) {
                                                            operand -= 31;
                                                        }
                                                        break addressDone;
                                                    }
                                                }
                                                displacement32:
                                                {
                                                    // A memory operand: low bits 5 with mode 0 is an
                                                    // absolute 32-bit address. Otherwise it is the base
                                                    // slot's value, plus a signed byte for mode 1 or a
                                                    // 32-bit value for mode 2, where op is negative.
                                                    // Opcode -115 stores the address itself instead of
                                                    // reading through it.
                                                    if (operand != 6800) {
                                                        if ((op & ~0x38) == 5) {
                                                            operand = (char) (mem[eip] & 0xff | mem[eip + 1] << 8)
                                                                    | mem[eip + 2] << 24 >>> 8 | mem[eip + 3] << 24;
                                                            eip += 4;
                                                            if (opcode != -115) {
                                                                break addressDone;
                                                            }
                                                            break storeResult;
                                                        }
                                                        operand = (char) (mem[operand] & 0xff | mem[operand + 1] << 8)
                                                                | mem[operand + 2] << 24 >>> 8 | mem[operand + 3] << 24;
                                                        if (op < 0) {
                                                            break displacement32;
                                                        }
                                                        if (op < 64) {
                                                            if (opcode != -115) {
                                                                break addressDone;
                                                            }
                                                            break storeResult;
                                                        }
                                                        operand += mem[eip++];
                                                    } else {
                                                        // Low bits 4 read a scale-index byte. An index field
                                                        // other than 4 takes that slot's value shifted by
                                                        // the byte's top two bits, so scale bits 2 and index
                                                        // value 3 add 12. A base field of 5 jumps to adding
                                                        // a 32-bit value; otherwise the base slot is added
                                                        // and the mode adds a displacement as above.
                                                        byte sib;
                                                        if ((operand = ((sib = mem[eip++]) & 0x38) - 32) != 0) {
                                                            operand += 6800;
                                                            operand = ((char) (mem[operand] & 0xff | mem[operand + 1] << 8)
                                                                    | mem[operand + 2] << 24 >>> 8 | mem[operand + 3] << 24)
                                                                    << (sib >> 6 & 3);
                                                            if ((sib & 7) == 5) {
                                                                break displacement32;
                                                            }
                                                        }
                                                        int baseRegister;
                                                        operand += (char) (mem[baseRegister = (sib << 3 & 0x38) + 6768] & 0xff
                                                                | mem[baseRegister + 1] << 8) | mem[baseRegister + 2] << 24 >>> 8
                                                                | mem[baseRegister + 3] << 24;
                                                        if (op < 64) {
                                                            if (op < 0) {
                                                                break displacement32;
                                                            }
                                                        } else {
                                                            operand += mem[eip++];
                                                        }
                                                    }
                                                    if (opcode == -115) {
                                                        break storeResult;
                                                    }
                                                    break addressDone;
                                                }
                                                operand += (char) (mem[eip] & 0xff | mem[eip + 1] << 8) | mem[eip + 2] << 24 >>> 8
                                                        | mem[eip + 3] << 24;
                                                eip += 4;
                                                if (opcode == -115) {
                                                    break storeResult;
                                                }
                                            }
                                            // addr keeps the operand address for later use by the
                                            // set-on-condition store and the 16-bit multiply.
                                            addr = operand;
                                            // Without an immediate, info 8 swaps roles so the
                                            // addressed operand is the destination and the
                                            // register the source. 0x20 reads one signed byte as
                                            // the source; otherwise four bytes are read.
                                            if ((info & 4) == 0) {
                                                if ((info & 8) != 0) {
                                                    operand = target;
                                                    target = addr;
                                                }
                                                if ((info & 0x20) == 0) {
                                                    op = (char) (mem[operand] & 0xff | mem[operand + 1] << 8)
                                                            | mem[operand + 2] << 24 >>> 8 | mem[operand + 3] << 24;
                                                    break immediateDone;
                                                }
                                                op = mem[operand];
                                                break operate;
                                            }
                                            // With an immediate, its first byte is read signed;
                                            // 0x22 keeps it as a byte, otherwise the next step
                                            // completes four bytes.
                                            op = mem[eip++];
                                            if ((info & 8) != 0) {
                                                target = operand;
                                            }
                                            if ((info & 0x22) != 0) {
                                                break operate;
                                            }
                                        }
                                        // Completes a 32-bit immediate from op's low byte and the
                                        // next three. eip advances 3 more for 32-bit operands and
                                        // 1 for 16-bit, so a 16-bit immediate consumes two bytes
                                        // in all.
                                        op = (char) (op & 0xff | mem[eip] << 8) | mem[eip + 1] << 24 >>> 8 | mem[eip + 2] << 24;
                                        eip += operandSize + 2;
                                    }
                                    // Negative info is a jump or call. opcode >> -1 is -1 for a
                                    // negative opcode, making op relative to the next instruction,
                                    // and 0 otherwise, making op absolute. Example: opcode -24
                                    // with op 16 lands 16 bytes past the next instruction. A
                                    // negative low byte of info also stores the three-byte return
                                    // address and leaves execute, which records sp - 4.
                                    if (info < 0) {
                                        int returnAddress = eip;
                                        eip = op + (eip & opcode >> -1);
                                        if ((byte) info < 0) {
                                            mem[stackTop = (char) (mem[6800] & 0xff | mem[6801] << 8) + stackBase] = (byte) returnAddress;
                                            mem[stackTop + 1] = (byte) (returnAddress >> 8);
                                            mem[stackTop + 2] = (byte) (returnAddress >> 16);
                                            break;
                                        }
                                        continue;
                                    }
                                    if ((info & 1) != 0) {
                                        break operate;
                                    }
                                }
                                // The destination slot for fixed-target instructions is in info's
                                // upper half.
                                target = info >> 16;
                            }
                            int operation;
                            // operation is bits 8 to 15 of info. Values below 18 are arithmetic
                            // and moves, 18 to 21 stack operations, 22 set-on-condition, and
                            // larger ones widening moves.
                            if ((operation = (char) info >> 8) < 18) {
                                int result;
                                dwordResult:
                                {
                                    wordResult:
                                    {
                                        byteResult:
                                        {
                                            storeValue:
                                            {
                                                if (operation > 8) {
                                                    if (operation < 14) {
                                                        // Negative opcodes above -93 return through the
                                                        // fetch loop, which pops the address and adds op
                                                        // when info's low byte is negative. Opcodes -96 to
                                                        // -93 become -1 to 2 after adding 95: -1 and 0 load
                                                        // the slot at 6768 from the absolute address in op,
                                                        // 1 and 2 store it there, and 0 and 2 move 2 or 4
                                                        // bytes.
                                                        if (opcode < 0) {
                                                            if (opcode > -93) {
                                                                continue fetch;
                                                            }
                                                            opcode += 95;
                                                            if (opcode <= 0) {
                                                                mem[6768] = mem[op];
                                                                if (opcode != 0) {
                                                                    continue;
                                                                }
                                                                mem[6769] = mem[op + 1];
                                                                if (operandSize >= 0) {
                                                                    mem[6770] = mem[op + 2];
                                                                    mem[6771] = mem[op + 3];
                                                                    continue;
                                                                }
                                                            } else {
                                                                mem[op] = mem[6768];
                                                                if (opcode != 2) {
                                                                    continue;
                                                                }
                                                                mem[op + 1] = mem[6769];
                                                                if (operandSize >= 0) {
                                                                    mem[op + 2] = mem[6770];
                                                                    mem[op + 3] = mem[6771];
                                                                    continue;
                                                                }
                                                            }
                                                            // The 16-bit form advanced eip by only one more
                                                            // address byte, so two more are skipped to pass all
                                                            // four.
                                                            eip += 2;
                                                            continue;
                                                        }
                                                        // Operations 9 to 13 on non-negative opcodes add
                                                        // operation - 10 to the destination, so 9 subtracts
                                                        // 1 and 11 adds 1. For 10 the value becomes the sign
                                                        // of info's low byte minus the value: with value 5
                                                        // that is -1 - 5 = -6, the complement, or 0 - 5 =
                                                        // -5.
                                                        result = ((char) (mem[target] & 0xff | mem[target + 1] << 8)
                                                                | mem[target + 2] << 24 >>> 8 | mem[target + 3] << 24)
                                                                + (operation - 10);
                                                        if (operation == 10) {
                                                            result = ((byte) info >> -1) - result;
                                                        }
                                                        flags = 0;
                                                        break storeValue;
                                                    }
                                                    int operandValue = (char) (mem[target] & 0xff | mem[target + 1] << 8)
                                                            | mem[target + 2] << 24 >>> 8 | mem[target + 3] << 24;
                                                    // Operation 14 shifts the destination by op:
                                                    // arithmetically right when info's low byte is
                                                    // negative, left when 0x10 is clear, otherwise
                                                    // logically right. Java uses only op's low five
                                                    // bits.
                                                    if (operation == 14) {
                                                        if ((byte) info < 0) {
                                                            result = operandValue >> op;
                                                            flags = 0;
                                                            break storeValue;
                                                        }
                                                        if ((info & 0x10) == 0) {
                                                            result = operandValue << op;
                                                            flags = 0;
                                                            break storeValue;
                                                        }
                                                        result = operandValue >>> op;
                                                        flags = 0;
                                                        break storeValue;
                                                    }
                                                    // Operation 16 without 0x40 either stores the
                                                    // negated 16.16 product, when info's low byte is
                                                    // non-negative, or stores the quotient and puts only
                                                    // the remainder's low byte at 6784. With 0x40 it
                                                    // multiplies by op, using the 16-bit value at addr
                                                    // when that byte is non-negative and addr differs
                                                    // from target.
                                                    if (operation == 16) {
                                                        if ((info & 0x40) == 0) {
                                                            if ((byte) info >= 0) {
                                                                operand = -(int) ((long) operandValue * op >> 16);
                                                                break storeResult;
                                                            }
                                                            mem[6784] = (byte) (operandValue - op * (operand = operandValue / op));
                                                            break storeResult;
                                                        }
                                                        if ((byte) info >= 0 && addr != target) {
                                                            operand = (mem[addr] & 0xff | mem[addr + 1] << 8) * op;
                                                            break storeResult;
                                                        }
                                                        operand = operandValue * op;
                                                        break storeResult;
                                                    }
                                                    // Operations 15 and 17 with a negative low byte
                                                    // leave the decoder and then the method. Otherwise
                                                    // they become 3 and 5 with the carry bit, flags & 1,
                                                    // added to op.
                                                    if ((byte) info < 0) {
                                                        break fetch;
                                                    }
                                                    operation -= 12;
                                                    op += flags & 1;
                                                }
                                                if (operation <= 4) {
                                                    if (operation != 4) {
                                                        // Subtract or compare, by size. For 32 bits, bit 0
                                                        // of flags is 1 when left < op unsigned: left 1 and
                                                        // op 2 give 0 - 1 + (-1) = -2, whose sign gives 1.
                                                        // Signed overflow adds 2048. A negative low byte in
                                                        // info skips the store and only adds the sign and
                                                        // zero bits.
                                                        if (operandSize >= (info & 2)) {
                                                            int left;
                                                            flags = ((left = (char) (mem[target] & 0xff | mem[target + 1] << 8)
                                                                    | mem[target + 2] << 24 >>> 8 | mem[target + 3] << 24) >>> 1)
                                                                    - (op >>> 1) + (left - op >> -1) >>> -1;
                                                            if ((long) left - op != (result = left - op)) {
                                                                flags += 2048;
                                                            }
                                                            if ((byte) info < 0) {
                                                                break dwordResult;
                                                            }
                                                        } else if (operandSize < 0) {
                                                            int left;
                                                            flags = (char) (left = mem[target] & 0xff | mem[target + 1] << 8)
                                                                    - (char) op >>> -1;
                                                            result = left - op;
                                                            if ((byte) info < 0) {
                                                                break wordResult;
                                                            }
                                                        } else {
                                                            byte left;
                                                            flags = (char) (left = mem[target]) - (char) op >>> -1;
                                                            result = left - op;
                                                            if ((byte) info < 0) {
                                                                break byteResult;
                                                            }
                                                        }
                                                    } else {
                                                        // Operation 4 ANDs with op and clears flags; a
                                                        // negative low byte skips the store and sets the
                                                        // sign and zero bits at the width chosen by info & 2
                                                        // and operandSize.
                                                        flags = 0;
                                                        result = ((char) (mem[target] & 0xff | mem[target + 1] << 8)
                                                                | mem[target + 2] << 24 >>> 8 | mem[target + 3] << 24) & op;
                                                        if ((byte) info < 0) {
                                                            if ((info & 2) != 0) {
                                                                break byteResult;
                                                            }
                                                            if (operandSize >= 0) {
                                                                break dwordResult;
                                                            }
                                                            break wordResult;
                                                        }
                                                    }
                                                } else {
                                                    // Operation 6 moves op into the destination as 4, 2
                                                    // or 1 bytes and leaves flags unchanged.
                                                    if (operation == 6) {
                                                        if (operandSize >= (info & 2)) {
                                                            mem[target] = (byte) op;
                                                            mem[target + 1] = (byte) (op >> 8);
                                                            mem[target + 2] = (byte) (op >> 16);
                                                            mem[target + 3] = (byte) (op >> 24);
                                                            continue;
                                                        }
                                                        mem[target] = (byte) op;
                                                        if (operandSize < 0) {
                                                            mem[target + 1] = (byte) (op >> 8);
                                                        }
                                                        continue;
                                                    }
                                                    // Operations 5, 7 and 8 start from value + op; 7 and
                                                    // 8 rebuild the result as (value ^ op) | (op &
                                                    // (operation - 8)), which is value | op for 7 and
                                                    // value ^ op for 8. Example: value 12 and op 10 give
                                                    // 14 for 7 and 6 for 8.
                                                    result = ((char) (mem[target] & 0xff | mem[target + 1] << 8)
                                                            | mem[target + 2] << 24 >>> 8 | mem[target + 3] << 24) + op;
                                                    if (operation != 5) {
                                                        result = result - op ^ op | op & operation - 8;
                                                    }
                                                    flags = 0;
                                                }
                                            }
                                            // The result is stored as 4, 2 or 1 bytes, and that
                                            // width also decides from which width the sign bit
                                            // (128) and zero bit (64) are taken.
                                            if (operandSize >= (info & 2)) {
                                                mem[target] = (byte) result;
                                                mem[target + 1] = (byte) (result >> 8);
                                                mem[target + 2] = (byte) (result >> 16);
                                                mem[target + 3] = (byte) (result >> 24);
                                                break dwordResult;
                                            }
                                            mem[target] = (byte) result;
                                            if ((info & 2) == 0) {
                                                mem[target + 1] = (byte) (result >> 8);
                                                break wordResult;
                                            }
                                        }
                                        // A byte result adds 128 when negative and 64 when zero,
                                        // on top of any borrow or overflow bits set earlier for
                                        // this result.
                                        if ((byte) result <= 0) {
                                            if ((byte) result != 0) {
                                                flags += 128;
                                                continue;
                                            }
                                            flags += 64;
                                        }
                                        continue;
                                    }
                                    if ((short) result <= 0) {
                                        if ((short) result != 0) {
                                            flags += 128;
                                            continue;
                                        }
                                        flags += 64;
                                    }
                                    continue;
                                }
                                if (result <= 0) {
                                    if (result != 0) {
                                        flags += 128;
                                        continue;
                                    }
                                    flags += 64;
                                }
                                continue;
                            }
                            if (operation < 22) {
                                // Push and pop use the 16-bit pointer at 6800, with stackSlot
                                // first at sp - 4 in the segment. 18 pushes op, 19 pushes the 4
                                // bytes at target, and 20 and 21 copy the 4 bytes at sp into
                                // target and move the pointer up 4. Example: sp 0x100 pushes to
                                // 0xFC, leaving 0xFC, and pops from 0x100, leaving 0x104.
                                int stackSlot = (char) (mem[6800] & 0xff | mem[6801] << 8) + stackBase;
                                if (operation <= 19) {
                                    if (operation == 19) {
                                        mem[stackSlot] = mem[target];
                                        mem[stackSlot + 1] = mem[target + 1];
                                        mem[stackSlot + 2] = mem[target + 2];
                                        mem[stackSlot + 3] = mem[target + 3];
                                    } else {
                                        mem[stackSlot] = (byte) op;
                                        mem[stackSlot + 1] = (byte) (op >> 8);
                                        mem[stackSlot + 2] = (byte) (op >> 16);
                                        mem[stackSlot + 3] = (byte) (op >> 24);
                                    }
                                } else {
                                    stackSlot += 8;
                                    mem[target] = mem[stackSlot - 4];
                                    mem[target + 1] = mem[stackSlot - 3];
                                    mem[target + 2] = mem[stackSlot - 2];
                                    mem[target + 3] = mem[stackSlot - 1];
                                }
                                mem[6800] = (byte) stackSlot;
                                mem[6801] = (byte) (stackSlot >> 8);
                                continue;
                            }
                            if (operation == 22) {
                                int condition;
                                // Operation 22 stores 1 or 0 at addr using the same sign test as
                                // the conditional jumps, with the condition word taken from
                                // registers[opcode - 16].
                                mem[addr] = (byte) ((opcode << -1) - (flags - ((byte) flags & (condition = registers[opcode - 16])) & condition >>> 16)
                                        >>> -1);
                                continue;
                            }
                            // Larger operations widen op: the short cast sign-extends 16 bits, an
                            // odd target is moved up 31 bytes so a mapped byte register gets its
                            // full slot back (6769 becomes 6800), and a negative low byte masks
                            // with 65535 >> (info >> 2), a shift that uses only its low five bits.
                            operand = (short) op;
                            if ((target & 1) != 0) {
                                target += 31;
                            }
                            if ((byte) info < 0) {
                                operand &= 65535 >> (info >> 2);
                            }
                        }
                        // storeResult writes operand as 4 bytes at target: the advanced pointer
                        // for string operations, the address for opcode -115, or the multiply,
                        // divide and widening results.
                        mem[target] = (byte) operand;
                        mem[target + 1] = (byte) (operand >> 8);
                        mem[target + 2] = (byte) (operand >> 16);
                        mem[target + 3] = (byte) (operand >> 24);
                    }
                }
            }
            break;
        }
        // eip - 1 is saved in registers[3], and its distance from the 24-bit value at 6780 is kept
        // in three bytes at 6760.
        int offset = (registers[3] = eip - 1) - ((char) (mem[6780] & 0xff | mem[6781] << 8) | mem[6782] << 16);
        mem[2072] = 0;
        // flags goes back as one byte, the same width it was read with at the start.
        mem[6764] = (byte) flags;
        mem[6760] = (byte) offset;
        mem[6761] = (byte) (offset >> 8);
        mem[6762] = (byte) (offset >> 16);
    }
}
