/*
 * Turns each string passed in into text by XORing its characters with a key stream from a block
 * cipher whose substitution table, round tables and round keys are built once in initTables and
 * kept in the static state array. The stream's starting block is four stored words, each XORed
 * with the hash of the calling frame's class and method name, so the same input decodes
 * differently depending on which method calls decrypt. findCallerDepth, run at the end of
 * initTables, chooses which stack depth counts as that calling frame and stores it in state[7].
 * Because XOR undoes itself, the same routine with the same caller both encodes and decodes.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * StringDecoder - decryption utility
 */
public class StringDecoder {
    /**
     * Slots 0 to 4 hold the substitution table and the four rotated round tables, 5 the round
     * keys, 6 the stored seed words and 7 the frame depth; the array stays null until the first
     * decrypt call.
     */
    private static Object[] state;

    /**
     * Java masks int shift counts to five bits, so shifting left by -n equals shifting left by 32
     * - n; rotateRight(x, 8) moves the low byte to the top.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (-n));
    }

    /**
     * Treats each byte of index as a position in a 256-entry table and packs the four looked-up
     * bytes back into a word, low byte first; the unmasked top byte's sign extension is shifted
     * out by the 24-bit shift.
     */
    private static final int readWord(byte[] arr, int index) {
        return (arr[index & 0xff] & 0xff) | (arr[(index >> 8) & 0xff] & 0xff) << 8 |
                (arr[(index >> 16) & 0xff] & 0xff) << 16 | (arr[(index >> 24) & 0xff]) << 24;
    }

    /**
     * Returns an empty array; the argument is ignored.
     */
    private static final byte[] emptyBytes(long v) {
        return new byte[]{};
    }

    private static final long mix(long v) {
        long result = 863703780841134999L;
        try {
            // Division by zero, always throws
            long n = v / (v - v);
        } catch (Exception e) {
            result += -7079113290294384039L;
        }
        return result;
    }

    private static final long seed(){
        return -202302609866920066L;
    }

    private static final void initTables() {

        int[] inv = new int[256];
        int[] te0 = new int[256];
        byte[] s2 = new byte[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Each step multiplies k by 3 in GF(2^8), reducing with 0x11b when the top bit spills
        // over, so inv lists the powers of 3 and covers every nonzero byte across 255 steps.
        for (int k = 1, i = 0; i < 256; i++) {
            inv[i] = k;
            k ^= (k << 1) ^ ((k >>> 7) * 0x11b);
        }

        int c = 0;
        s2[0] = 0x63;

        // The while body runs exactly once; c only serves to enter and leave it.
        while (c == 0) {

            // inv[i] and inv[255 - i] are multiplicative inverses, so each entry maps a byte
            // through its inverse and then a rotate-and-XOR step; index 0, which has no inverse,
            // was set beforehand.
            for (int i = 0; i < 255; i++) {
                int s = inv[255 - i];
                s |= s << 8;
                s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7);
                s2[inv[i]] = (byte) (s ^ 0x63);
            }

            // Each te0 entry packs the substituted byte times 2, times 1, times 1 and times 3 into
            // one word, low byte first; te1 to te3 are that word rotated left by 8, 16 and 24
            // bits, so one lookup per byte covers a whole column mix.
            for (int i = 0; i < 256; i++) {
                int s2i = s2[i] & 0xff;
                int s2i_2 = (s2i << 1) ^ ((s2i >>> 7) * 0x11b);
                int s2i_3 = (s2i_2 ^ s2i) << 24;
                int s = (s2i_3 ^ (s2i << 16) ^ (s2i << 8) ^ s2i_2) & 0xffffffff;
                te0[i] = s;
                te1[i] = (s << 8) | (s >>> (32 - 8));
                te2[i] = (s << 16) | (s >>> (32 - 16));
                te3[i] = (s << 24) | (s >>> (32 - 24));
            }

            // rcon holds successive doublings in the same field starting at 1; key expansion reads
            // only the first ten entries.
            int ic = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = ic;
                ic = ((ic << 1) ^ ((ic >>> 7) * 0x11b));
            }

            c = 1;
        }

        byte[] keyBytes = new byte[16];

        // emptyBytes returns an empty array, so this copy always throws and the handlers fill the key
        try {
            System.arraycopy(
                    emptyBytes(mix(seed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)),
                    0,
                    keyBytes,
                    0,
                    8
            );
            keyBytes[16] = 126;
        } catch (Exception e) {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
        } finally {
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }

        // keyLength counts 32-bit key words, so four words give ten rounds and (10 + 1) * 4 = 44
        // round-key words.
        int keyLength = 4;
        int nRounds = keyLength + 6;
        int i = 0;
        c = 0;
        int[] keySchedule = new int[(nRounds + 1) * 4];

        while (c == 0) {

            // For k from 0 to 3 the index (k >> 2) * 4 + (k & 3) is just k, so the first four
            // round-key words are the key bytes packed low byte first.
            for (int j = 0, k = 0; j < 16; j += 4, k++) {
                keySchedule[
                        (k >> 2) * 4
                                + (k & 3)
                        ] = (keyBytes[j] & 0xff)
                        | ((keyBytes[j + 1] & 0xff) << 8)
                        | ((keyBytes[j + 2] & 0xff) << 16)
                        | ((keyBytes[j + 3]) << 24);
            }

            // Each new word is the word keyLength back XORed with the previous word, which at
            // every fourth position is first rotated, substituted byte by byte through readWord
            // and XORed with a round constant.
            for (int j = keyLength; j < ((nRounds + 1) << 2); j++) {
                int tmp = keySchedule[
                        ((j - 1) >> 2) * 4
                                + ((j - 1) & 3)
                        ];
                if (j % keyLength == 0) {
                    tmp = readWord(s2, rotateRight(tmp, 8)) ^ rcon[(j / keyLength) - 1];
                } else if (keyLength > 6 && j % keyLength == 4) {
                    tmp = readWord(s2, tmp);
                }
                keySchedule[
                        (j >> 2) * 4
                                + (j & 3)
                        ] = keySchedule[
                        ((j - keyLength) >> 2) * 4
                                + ((j - keyLength) & 3)
                        ] ^ tmp;
            }

            c = 1;
        }

        int[] seed = new int[4];
        seed[i++] = 0;
        seed[i++] = 0;
        seed[i++] = 0;
        seed[i++] = 0;

        state = new Object[8];
        state[0] = s2;
        state[1] = te0;
        state[2] = te1;
        state[3] = te2;
        state[4] = te3;
        state[5] = keySchedule;
        state[6] = seed;

        // Depth detection runs last because it writes into state[7], which only exists once the
        // array has been created.
        findCallerDepth();
    }

    /**
     * Records in state[7] the stack depth whose class and method name hash matches the expected value.
     */
    private static final void findCallerDepth() {
        // Scanning starts at index 1 and returns at the first frame whose class name plus method
        // name hashes to the expected value; if no frame matches and nothing throws, state[7] is
        // not written.
        try {
            StackTraceElement[] arr =
                    Thread.currentThread().getStackTrace();

            int length =
                    arr.length;

            int expectedHash = 1124045400;

            for (int j = 1; j < length; j++) {
                String methodName = "";
                try {
                    methodName = (arr[j].getClassName() + arr[j].getMethodName());
                } catch (Exception e) {
                    state[7] = 4;
                } finally {
                    if (methodName.hashCode() == expectedHash) {
                        state[7] = j;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            state[7] = 3;
        }
    }

    public static final String decrypt(Object str) {
        if (state == null) {
            initTables();
        }

        // state[7] is used as an index into this call's trace, so the frame it selects depends on
        // how many frames lie between that frame and this line.
        StackTraceElement[] stackTrace =
                Thread.currentThread().getStackTrace();

        // The frame at the recorded depth keys the decryption
        String caller =
                stackTrace[(int) state[7]].getClassName() + stackTrace[(int) state[7]].getMethodName();

        int[] arr = (int[]) state[6];

        // The seed XORed with the caller hash goes into a fresh array, so the shared state[6] is
        // never changed.
        int[] seed = new int[arr.length];

        for (int i = 0, l = arr.length; i < l; i++) {
            seed[i] = arr[i] ^ caller.hashCode();
        }

        int block0 = seed[0];
        int block1 = seed[1];
        int block2 = seed[2];
        int block3 = seed[3];

        int[] keySchedule = (int[]) state[5];
        int[] te0 = (int[]) state[1];
        int[] te1 = (int[]) state[2];
        int[] te2 = (int[]) state[3];
        int[] te3 = (int[]) state[4];
        byte[] s2 = (byte[]) state[0];
        char[] chars = ((String) str).toCharArray();

        for (int i = 0, length = chars.length; i < length; i++) {
            if (i % 8 == 0) {
                // Encrypt the running block to produce the key stream for the next eight characters
                int r0 = block0 ^ keySchedule[0];
                int r1 = block1 ^ keySchedule[1];
                int r2 = block2 ^ keySchedule[2];
                int r3 = block3 ^ keySchedule[3];
                int j;
                // The loop applies eight rounds two at a time using keys 4 to 35; the four t lines
                // after it form round nine with keys 36 to 39, and the block assignments form
                // round ten with keys 40 to 43.
                for (j = 4; j < 36; j += 8) {
                    int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ keySchedule[j];
                    int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ keySchedule[j + 1];
                    int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ keySchedule[j + 2];
                    int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ keySchedule[j + 3];
                    r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ keySchedule[j + 4];
                    r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ keySchedule[j + 5];
                    r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ keySchedule[j + 6];
                    r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ keySchedule[j + 7];
                }
                int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ keySchedule[j];
                int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ keySchedule[j + 1];
                int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ keySchedule[j + 2];
                int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ keySchedule[j + 3];
                // The last round has no column mix, so it reads s2 directly; its output replaces
                // the block, so each group of eight characters is keyed by encrypting the previous
                // output, as in output feedback mode.
                block0 = (s2[t0 & 0xff] & 0xff)
                        ^ (s2[(t1 >> 8) & 0xff] & 0xff) << 8
                        ^ (s2[(t2 >> 16) & 0xff] & 0xff) << 16
                        ^ (s2[t3 >>> 24]) << 24
                        ^ keySchedule[j + 4];
                block1 = (s2[t1 & 0xff] & 0xff)
                        ^ (s2[(t2 >> 8) & 0xff] & 0xff) << 8
                        ^ (s2[(t3 >> 16) & 0xff] & 0xff) << 16
                        ^ (s2[t0 >>> 24]) << 24
                        ^ keySchedule[j + 5];
                block2 = (s2[t2 & 0xff] & 0xff)
                        ^ (s2[(t3 >> 8) & 0xff] & 0xff) << 8
                        ^ (s2[(t0 >> 16) & 0xff] & 0xff) << 16
                        ^ (s2[t1 >>> 24]) << 24
                        ^ keySchedule[j + 6];
                block3 = (s2[t3 & 0xff] & 0xff)
                        ^ (s2[(t0 >> 8) & 0xff] & 0xff) << 8
                        ^ (s2[(t1 >> 16) & 0xff] & 0xff) << 16
                        ^ (s2[t2 >>> 24]) << 24
                        ^ keySchedule[j + 7];
            }

            // Each block supplies eight 16-bit pieces, upper then lower half of each word; the
            // char cast keeps the low 16 bits, so >> 16 selects the upper half, and character 5 of
            // a group, for example, uses the low half of block2.
            switch (i % 8) {
                case 0:
                    chars[i] =
                            (char) (
                                    block0 >> 16 ^ chars[i]
                            );
                    break;

                case 1:
                    chars[i] =
                            (char)
                                    (
                                            block0 ^ chars[i]
                                    );
                    break;

                case 2:
                    chars[i] =
                            (char)
                                    (
                                            block1 >> 16 ^ chars[i]
                                    );
                    break;

                case 3:
                    chars[i] =
                            (char) (
                                    block1 ^ chars[i]
                            );
                    break;

                case 4:
                    chars[i] = (char) (
                            block2 >> 16 ^ chars[i]
                    );
                    break;

                case 5:
                    chars[i] = (char) (
                            block2 ^ chars[i]
                    );
                    break;

                case 6:
                    chars[i] = (char) (
                            block3 >> 16 ^ chars[i]
                    );
                    break;

                case 7:
                    chars[i] = (char) (
                            block3 ^ chars[i]
                    );
                    break;
            }
        }

        // toCharArray returned a copy, so the argument string is left unchanged and a new String
        // is built from the changed characters.
        return new String(chars);
    }
}
