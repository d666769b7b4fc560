/*
 * Decodes single UTF-8 sequences into UTF-16 chars. The predicates classify bytes by signed
 * comparison. The decode methods check continuation and range rules, throw zzij.f() on a malformed
 * sequence, and write one char at resultPos, or a surrogate pair for four-byte sequences. Callers
 * choose the method from the lead byte and must leave room in resultArr.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzij;

public final class Utf8Decoder {
    public static boolean isTwoByteStart(byte b) {
        return isTwoByteLead(b);
    }

    public static boolean isThreeByteStart(byte b) {
        return isThreeByteLead(b);
    }

    public static boolean isAsciiByte(byte b) {
        // Java bytes are signed, so 0x00–0x7F are exactly the non-negative values.
        return b >= 0;
    }

    public static boolean isTwoByteLead(byte b) {
        // Meaningful only once isAsciiByte is false: then 0x80–0xDF, signed −128 to −33, fall
        // below (byte)0xE0, which is −32.
        return b < (byte) 0xE0;
    }

    public static boolean isThreeByteLead(byte b) {
        return b < (byte) 0xF0;
    }

    public static boolean isNotContinuation(byte b) {
        // Continuation bytes are 0x80–0xBF, signed −128 to −65. Any greater value, ASCII included,
        // is not a continuation byte.
        return b > (byte) 0xBF;
    }

    public static void decodeTwoByte(byte byte1, byte byte2, char[] resultArr, int resultPos) throws zzij {
        decodePair(byte1, byte2, resultArr, resultPos);
    }

    public static void decodeThreeByte(byte byte1, byte byte2, byte byte3, char[] resultArr, int resultPos) throws zzij {
        decodeTriple(byte1, byte2, byte3, resultArr, resultPos);
    }

    public static void decodeFourByte(byte byte1, byte byte2, byte byte3, byte byte4, char[] resultArr,
            int resultPos) throws zzij {
        decodeQuad(byte1, byte2, byte3, byte4, resultArr, resultPos);
    }

    public static void decodeOneByte(byte byte1, char[] resultArr, int resultPos) {
        putAscii(byte1, resultArr, resultPos);
    }

    public static boolean isSingleByte(byte b) {
        return isAsciiByte(b);
    }

    public static void decodePair(byte byte1, byte byte2, char[] resultArr, int resultPos)
            throws zzij {
        // Leads 0xC0 and 0xC1 could only encode values below 0x80, so the lead must be at least
        // 0xC2. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
        if (byte1 < (byte) 0xC2 || isNotContinuation(byte2)) {
            throw zzij.f();
        }
        resultArr[resultPos] = (char) (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
    }

    public static void decodeTriple(byte byte1, byte byte2, byte byte3, char[] resultArr, int resultPos) throws zzij {
        // Rejects E0 followed by 80–9F, which would encode values below U+0800, and ED followed by
        // A0–BF, which would encode the surrogates U+D800–U+DFFF.
        if (isNotContinuation(byte2)
                || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
                || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)
                || isNotContinuation(byte3)) {
            throw zzij.f();
        }
        resultArr[resultPos] = (char) (((byte1 & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | (byte3 & 0x3F));
    }

    public static void decodeQuad(byte byte1, byte byte2, byte byte3, byte byte4, char[] resultArr,
            int resultPos) throws zzij {
        if (isNotContinuation(byte2)
                || (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0
                || isNotContinuation(byte3)
                || isNotContinuation(byte4)) {
            throw zzij.f();
        }
        int codePoint =
                ((byte1 & 0x07) << 18)
                        | ((byte2 & 0x3F) << 12)
                        | ((byte3 & 0x3F) << 6)
                        | (byte4 & 0x3F);
        // Writes two chars. The high surrogate is (cp >>> 10) + 0xD7C0, which equals 0xD800 + ((cp
        // − 0x10000) >>> 10); the low one is the bottom 10 bits plus 0xDC00. U+1F600 gives 0xD83D
        // then 0xDE00.
        resultArr[resultPos] = (char) ((codePoint >>> 10) + 0xD7C0);
        resultArr[resultPos + 1] = (char) ((codePoint & 0x3FF) + 0xDC00);
    }

    public static void putAscii(byte ascii, char[] resultArr, int resultPos) {
        // Expects a non-negative byte; a negative one would sign-extend to a char from 0xFF80 up.
        resultArr[resultPos] = (char) ascii;
    }
}
