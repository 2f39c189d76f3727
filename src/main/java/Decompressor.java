/**
 * Unpacks one tile record of map.hkm. The packed bytes are runs, each led by a control byte c: c
 * below 128 copies the next c + 1 bytes as they are, and c from 128 up repeats the one next byte
 * c - 125 times (3 to 130). tools/MakeResources.java packs with the same scheme.
 */
public final class Decompressor {

    /**
     * Returns rawLength decoded bytes; out[0] receives how many packed bytes were read.
     */
    public static byte[] decompress(byte[] packed, int rawLength, int[] out) {
        byte[] raw = new byte[rawLength];
        int in = 0;
        int pos = 0;
        while (pos < rawLength && in < packed.length) {
            int c = packed[in++] & 0xff;
            if (c < 128) {
                System.arraycopy(packed, in, raw, pos, c + 1);
                in += c + 1;
                pos += c + 1;
            } else {
                byte value = packed[in++];
                for (int n = c - 125; n > 0; n--) {
                    raw[pos++] = value;
                }
            }
        }
        out[0] = in;
        return raw;
    }
}
