package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    private static String TAG = HttpRequest.StringDecoder.decode("");

    public static String openPrefix  = HttpRequest.StringDecoder.decode("");
    public static String closePrefix = HttpRequest.StringDecoder.decode("");
    public static String startMessage = HttpRequest.StringDecoder.decode("");
    public static String debugPrefix  = HttpRequest.StringDecoder.decode("");
    public static String reservedPrefix = HttpRequest.StringDecoder.decode("");
    public static String separator    = HttpRequest.StringDecoder.decode("");
    public static String dataPrefix  = HttpRequest.StringDecoder.decode("");
    public static String valuePrefix  = HttpRequest.StringDecoder.decode("");
    public static String spacer = HttpRequest.StringDecoder.decode("");

    public static String infoPrefix = HttpRequest.StringDecoder.decode("");
    public static String warnPrefix = HttpRequest.StringDecoder.decode("");
    public static String errorPrefix = HttpRequest.StringDecoder.decode("");
    public static String debugLevelPrefix = HttpRequest.StringDecoder.decode("");

    /**
     * Logs a message between the opening and closing prefixes.
     */
    public static void logWrapped(String message) {
        Log.i(TAG, openPrefix + spacer + separator + HttpRequest.StringDecoder.decode("") + message + spacer + closePrefix);
    }

    /**
     * Log data value with its own prefix.
     */
    public static void logDataValue(String message) {
        Log.i(TAG, debugPrefix + spacer + message);
    }
    /**
     * Log value with special prefix
     */
    public static void logValue(String message) {
        Log.i(TAG, valuePrefix + message);
    }

    /**
     * Show Start message.
     */
    public static void logStart() {
        Log.i(TAG, startMessage);
    }

    /**
     * Logs data with a prefix and separators.
     */
    public static void logFormatted(String message) {
        Log.i(TAG,
                dataPrefix + spacer +
                separator + TSLog.StringCipher.decrypt("") +
                message +
                spacer + separator);
    }

    /**
     * Debug level log with special prefix
     */
    public static void logDebug(String message) {
        Log.d(TAG, debugLevelPrefix + message);
    }
    /**
     * Informational log with special prefix
     */
    public static void logInfo(String message) {
        Log.i(TAG, infoPrefix + message);
    }

    /**
     * Warning with special prefix
     */
    public static void logWarning(String message) {
        Log.w(TAG, warnPrefix + message);
    }

    /**
     * Error log with special prefix
     */
    public static void logError(String message) {
        Log.e(TAG, errorPrefix + message);
    }

    /**
     * Just log message to Logcat plainly.
     */
    public static void logRaw(String message) {
        Log.i(TAG, message);
    }

    /**
     * Log message to Logcat after a fixed prefix.
     */
    public static void logPlain(String message) {
        Log.i(TAG, TSLog.StringCipher.decrypt("") + message);
    }

    /**
     * The store's log calls.
     */
    public static void ok(String message) { logDebug(message); }
    public static void info(String message) { logInfo(message); }
    public static void warning(String message) { logWarning(message); }
    public static void error(String message) { logError(message); }

    /**
     * Decrypts strings with an AES keystream whose starting block depends on the
     * calling class and method name.
     */
    public static class StringCipher {
      private static Object[] state;

      private static final int rotateRight(int value, int shift) {
        return (value >>> shift) | (value << (-shift));
      }

      private static final int subWord(final byte[] t, final int b) {
        try {
          return t[b & 0xff] & 0xff
              | (t[(b >> 8) & 0xff] & 0xff) << 8
              | (t[(b >> 16) & 0xff] & 0xff) << 16
              | t[(b >> 24) & 0xff] << 24;
        } catch (Throwable tr) {
          try {
            return t[b & 0x7f] >> 8;
          } catch (Throwable tr2) {
            return t[10] << 16;
          }
        }
      }

      // Always empty, so copying from it fails and the fixed key bytes are used.
      private static final byte[] toByteArray(long v) {
        return new byte[]{};
      }

      private static final long deriveKey(final long weight) {
        long key = -4641639769536759432L;
        try {
          // the divisor is always zero
          long quotient = weight / (weight - weight);
        } catch (Exception e) {
          key += 7774882001374601076L;
        }
        return key;
      }

      private static final long seed() {
        try {
          return -1134717182006838750L;
        } catch (Throwable e) {
          return 0;
        }
      }

      private static final void initTables() {
        // powers of 3 in GF(2^8)
        final int[] pow = new int[0x100];
        int x = 1;
        for (int i = 0; i < 0x100; i++) {
          pow[i] = x;
          x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        // S-box
        byte[] sbox = new byte[256];
        sbox[0] = 0x63;
        for (int i = 1; i < 0x100; i++) {
          int s = pow[0xff - i];
          s |= s << 8;
          s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63;
          sbox[pow[i]] = (byte) s;
        }


        // round constants
        final int[] rcon = new int[30];
        x = 1;
        for (int i = 0; i < 30; i++) {
          rcon[i] = x;
          x = (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        final byte[] skey1 = new byte[128 / 8];

        try {
          System.arraycopy(toByteArray(deriveKey(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, skey1, 0, 8);
          skey1[16] = 128 - 94;
        } catch (Exception e) {
          skey1[8] = -16;
          skey1[9] = 64;
          skey1[10] = -84;
          skey1[11] = -68;
        } finally {
          skey1[128 / 32 + 4 + 4] = 55 - 18;
          skey1[128 / 32 + 4 + 4 + 1] = -13;
          skey1[128 / 32 + 4 + 4 + 2] = 95 - 37;
          skey1[128 / 32 + 4 + 4 + 3] = 127 - 93;
        }


        // key schedule
        final int llen = skey1.length / 4;
        final int tlen = (llen + 6 + 1) * 4;
        final int[] tkey = new int[tlen];

        int i = 0;
        int l = 0;
        do {
          tkey[(l >> 2) * 4 + (l & 3)] =
              skey1[i] & 0xff | (skey1[i + 1] & 0xff) << 8 | (skey1[i + 2] & 0xff) << 16 |
                  (skey1[i + 3]) << 24;
          i += 4;
          l++;
        }
        while (i < (16));


        int lend = 4 + 6 + 1 << 2;
        for (int j = llen; j < lend; j++) {
          int tmp = tkey[(j - 1 >> 2) * 4 + (j - 1 & 3)];
          if (j % llen == 0) {
            tmp =
                subWord(sbox, rotateRight(tmp, 8)) ^
                    rcon[j / llen - 1];
          }
          else if (llen > 6 && j % llen == 4) {
            tmp = subWord(sbox, tmp);
          }
          tkey[(j >> 2) * 4 + (j & 3)] =
              tkey[(j - llen >> 2) * 4 + (j - llen & 3)] ^ tmp;
        }

        int[] iv1 = new int[4];
        iv1[0] = 1232877475;
        iv1[1] = -1623464362;
        iv1[2] = -724969412;
        iv1[3] = 45254968;


        // round tables
        final int[] te0 = new int[0x100];
        final int[] te1 = new int[0x100];
        final int[] te2 = new int[0x100];
        final int[] te3 = new int[0x100];
        for (int j = 0; j < 256; j++) {
          final int s = sbox[j] & 0xff;
          int s2 = s << 1 ^ (((s >>> 7) & 1) * 0x11b);
          te0[j] = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & 0xffffffff;
          te1[j] = te0[j] << 8 | te0[j] >>> (-8);
          te2[j] = te0[j] << 16 | te0[j] >>> (-16);
          te3[j] = te0[j] << 24 | te0[j] >>> (-24);
        }

        // the last slot holds the stack index of the caller
        state = new Object[]{sbox, te0, te1, te2, te3, tkey, iv1, null};

        findCallerIndex();
      }

      /**
       * Try to guess where this method was called from
       */
      private static final void findCallerIndex() {
        try {
          final StackTraceElement[] steA = Thread.currentThread().getStackTrace();
          int toFind = 933517410;
          for (int i = 1; i < steA.length; i++) {
            StringBuilder builder = new StringBuilder();
            try {

              builder
                  .append(steA[i].getClassName())
                  .append(steA[i].getMethodName());
            } catch (Exception e) {
              state[7] = 4;
            } finally {
              if (builder.toString().hashCode() == toFind) {
                state[7] = i;
                break;
              }
            }
          }
        } catch (Exception e) {
          state[7] = 3;
        }
      }

      static final String decode(Object input) {
        return decrypt(input);
      }

      static final String decrypt(Object input) {
        if (state == null) {
          initTables();
        }

        final StackTraceElement[] steA = Thread.currentThread().getStackTrace();
        int sourceOfViolationHash = (steA[(Integer)state[7]].getClassName() + steA[(Integer)state[7]].getMethodName()).hashCode();

        int s0 = sourceOfViolationHash ^ ((int[]) state[6])[0];
        int s1 = sourceOfViolationHash ^ ((int[]) state[6])[1];
        int s2 = sourceOfViolationHash ^ ((int[]) state[6])[2];
        int s3 = sourceOfViolationHash ^ ((int[]) state[6])[3];

        final int[] keyA = (int[]) state[5];

        final int[] te0 = (int[]) state[1];
        final int[] te1 = (int[]) state[2];
        final int[] te2 = (int[]) state[3];
        final int[] te3 = (int[]) state[4];
        final byte[] sbox = (byte[]) state[0];

        char[] chars = ((String) input).toCharArray();
        int i = 0;
        try {
          for (char c : chars) {
            // every eight characters the block is encrypted again to extend the keystream
            if (i % 8 == 0) {
              int i0 = 0, i1 = 0, i2 = 0, i3 = 0;

              int kp = 0;

              s0 = s0 ^ keyA[kp++];
              s1 = s1 ^ keyA[kp++];
              s2 = s2 ^ keyA[kp++];
              s3 = s3 ^ keyA[kp++];
              for (int r = 4; r < 36; r += 8) {
                i0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ keyA[kp++];
                i1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ keyA[kp++];
                i2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ keyA[kp++];
                i3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ keyA[kp++];
                s0 = te0[i0 & 0xff] ^ te1[(i1 >> 8) & 0xff] ^ te2[(i2 >> 16) & 0xff] ^ te3[i3 >>> 24] ^ keyA[kp++];
                s1 = te0[i1 & 0xff] ^ te1[(i2 >> 8) & 0xff] ^ te2[(i3 >> 16) & 0xff] ^ te3[i0 >>> 24] ^ keyA[kp++];
                s2 = te0[i2 & 0xff] ^ te1[(i3 >> 8) & 0xff] ^ te2[(i0 >> 16) & 0xff] ^ te3[i1 >>> 24] ^ keyA[kp++];
                s3 = te0[i3 & 0xff] ^ te1[(i0 >> 8) & 0xff] ^ te2[(i1 >> 16) & 0xff] ^ te3[i2 >>> 24] ^ keyA[kp++];
              }
              i0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ keyA[kp++];
              i1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ keyA[kp++];
              i2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ keyA[kp++];
              i3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ keyA[kp++];

              s0 = (sbox[i0 & 0xff] & 0xff) ^ ((sbox[(i1 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(i2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[i3 >>> 24] << 24) ^ keyA[kp++];
              s1 = (sbox[i1 & 0xff] & 0xff) ^ ((sbox[(i2 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(i3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[i0 >>> 24] << 24) ^ keyA[kp++];
              s2 = (sbox[i2 & 0xff] & 0xff) ^ ((sbox[(i3 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(i0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[i1 >>> 24] << 24) ^ keyA[kp++];
              s3 = (sbox[i3 & 0xff] & 0xff) ^ ((sbox[(i0 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(i1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[i2 >>> 24] << 24) ^ keyA[kp++];
            }

            switch (i % 8) {
              case 0:
                chars[i] = (char) (c ^ (s0 >> 16));
                break;
              case 1:
                chars[i] = (char) (c ^ s0);
                break;
              case 2:
                chars[i] = (char) (c ^ (s1 >> 16));
                break;
              case 3:
                chars[i] = (char) (c ^ s1);
                break;
              case 4:
                chars[i] = (char) (c ^ (s2 >> 16));
                break;
              case 5:
                chars[i] = (char) (c ^ s2);
                break;
              case 6:
                chars[i] = (char) (c ^ (s3 >> 16));
                break;
              case 7:
                chars[i] = (char) (c ^ s3);
                break;
            }
            i++;
          }
        } catch (Exception e) {
          // on failure the characters decrypted so far are returned
        }

        return new String(chars);
      }
    }
}
