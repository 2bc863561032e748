package aon2;

/**
 * SipHash-2-4 over a message fed one byte at a time: a 16-byte key, 2 compression rounds for each
 * 8-byte word and 4 finalization rounds give a 64-bit tag.
 */
public class SipHash_2_4 {

    private long v0;
    private long v1;
    private long v2;
    private long v3;
    /** The bytes of the word being filled, the first in the lowest position. */
    private long word;
    private int length;

    public void initialize(byte[] key) {
        long k0 = 0;
        long k1 = 0;
        for (int i = 7; i >= 0; i--) {
            k0 = (k0 << 8) | (key[i] & 0xFF);
            k1 = (k1 << 8) | (key[i + 8] & 0xFF);
        }
        v0 = k0 ^ 0x736f6d6570736575L;
        v1 = k1 ^ 0x646f72616e646f6dL;
        v2 = k0 ^ 0x6c7967656e657261L;
        v3 = k1 ^ 0x7465646279746573L;
        word = 0;
        length = 0;
    }

    public void updateHash(byte b) {
        word |= (b & 0xFFL) << (8 * (length % 8));
        length++;
        if (length % 8 == 0) {
            compress(word);
            word = 0;
        }
    }

    public long finish() {
        // The last word holds the bytes left over and the message length's low byte on top.
        compress(word | ((long) length << 56));
        v2 ^= 0xFF;
        for (int i = 0; i < 4; i++) {
            round();
        }
        return v0 ^ v1 ^ v2 ^ v3;
    }

    /** The tag's bytes, the most significant first. */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    private void compress(long m) {
        v3 ^= m;
        round();
        round();
        v0 ^= m;
    }

    private void round() {
        v0 += v1;
        v1 = Long.rotateLeft(v1, 13) ^ v0;
        v0 = Long.rotateLeft(v0, 32);
        v2 += v3;
        v3 = Long.rotateLeft(v3, 16) ^ v2;
        v0 += v3;
        v3 = Long.rotateLeft(v3, 21) ^ v0;
        v2 += v1;
        v1 = Long.rotateLeft(v1, 17) ^ v2;
        v2 = Long.rotateLeft(v2, 32);
    }
}
