/*
 * Precomputes the register after each byte value, so compute() does one table lookup per input
 * byte instead of eight shifts.
 */
package app.rc.model;

/**
 * CRC-8 with polynomial 0x31 (x^8 + x^5 + x^4 + 1), most significant bit first, preset 0xff by its
 * users. With that preset the CRC of the ASCII bytes "123456789" is 0xF7.
 */
public class CrcTable {

    // table[b] is the CRC register after shifting the byte b through the polynomial.
    public int[] table = new int[256];

    public CrcTable() {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                // Bits above the low byte never feed back and are cut off at the end. For i = 1,
                // seven shifts reach 0x80 and the eighth gives 0x131, so table[1] = 0x31.
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x31 : crc << 1;
            }
            table[i] = crc & 0xff;
        }
    }

    /**
     * The CRC of one frame: the index byte, then the chunk's bytes, from a preset of 0xff.
     */
    public int compute(byte index, byte[] chunk) {
        // XORing the index with 0xff here stands for the 0xff preset, so no separate start value
        // is needed.
        int crc = table[(0xff ^ (index & 0xff)) & 0xff];
        for (byte b : chunk) crc = table[(crc ^ (b & 0xff)) & 0xff];
        return crc;
    }
}
