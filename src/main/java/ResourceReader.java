/**
 * Reads a resource's bytes from `position` on. Numbers are big-endian, strings are in the form
 * `DataOutputStream.writeUTF` writes.
 */
public class ResourceReader {
    public int position;
    private byte[] data;

    public ResourceReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[position++];
    }

    public int readUnsignedByte() {
        return data[position++] & 255;
    }

    /**
     * The next byte as a number from 0 to 255.
     */
    public int nextByte() {
        return readUnsignedByte();
    }

    public short readShort() {
        // The result is signed: bytes FF FE give -2. Callers that need all 16 bits must mask.
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public void skip(int n) {
        position += n;
    }

    /**
     * A two-byte length, then that many bytes of modified UTF-8.
     */
    public String readString() {
        // The length is read unsigned here, unlike `readShort`, so it can reach 65535 bytes.
        int end = (readUnsignedByte() << 8 | readUnsignedByte()) + position;
        StringBuffer text = new StringBuffer();
        while (position < end) {
            int c = readUnsignedByte();
            // A lead byte of 1110xxxx starts three bytes, 110xxxxx starts two, and any other byte
            // stands alone. C3 A9 gives 0xE9.
            if (c >= 0xe0) {
                c = (c & 0x0f) << 12 | (readUnsignedByte() & 0x3f) << 6 | readUnsignedByte() & 0x3f;
            } else if (c >= 0xc0) {
                c = (c & 0x1f) << 6 | readUnsignedByte() & 0x3f;
            }
            text.append((char) c);
        }
        return text.toString();
    }
}
