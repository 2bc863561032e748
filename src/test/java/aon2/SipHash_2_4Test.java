/*
 * Hashes the 15 bytes 0 to 14 under the key made of bytes 0 to 15, then compares the tag most
 * significant byte first.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SipHash_2_4Test {

    @Test
    void givesThePapersTagForItsKeyAndMessage() {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
        }
        SipHash_2_4 sipHash = new SipHash_2_4();
        sipHash.initialize(key);
        // Fifteen bytes fill one 8-byte word and leave 7 for finish's last word, so both paths
        // run.
        for (int i = 0; i < 15; i++) {
            sipHash.updateHash((byte) i);
        }
        byte[] expected = {(byte) 0xa1, 0x29, (byte) 0xca, 0x61, 0x49, (byte) 0xbe, 0x45, (byte) 0xe5};
        assertArrayEquals(expected, SipHash_2_4.longToBytes(sipHash.finish()));
    }
}
