package cn.rensator.rtklib.receiver.MAVLink2.Messages;

import java.nio.ByteBuffer;

/**
 * Little-endian MAVLink payload. Writes advance the buffer position (size()); reads use index.
 */
public class MAVLinkPayload {

    public final ByteBuffer payload;
    public int index;

    public MAVLinkPayload(int maxPayloadSize) {
        payload = ByteBuffer.allocate(maxPayloadSize);
    }

    public int size() {
        return payload.position();
    }

    public void resetIndex() {
        index = 0;
    }

    public void add(byte c) {
        payload.put(c);
    }

    public byte getByte() {
        // Past the received bytes reads 0: encodePacket trims a payload's trailing zero bytes.
        byte b = index < size() ? payload.get(index) : 0;
        index++;
        return b;
    }

    public short getUnsignedByte() {
        return (short) (getByte() & 0xFF);
    }

    public int getUnsignedShort() {
        return getUnsignedByte() | (getUnsignedByte() << 8);
    }

    public long getUnsignedInt() {
        return getUnsignedShort() | ((long) getUnsignedShort() << 16);
    }

    public int getInt() {
        return (int) getUnsignedInt();
    }

    public void putUnsignedByte(short data) {
        if (data < 0 || data > 0xFF) {
            throw new IllegalArgumentException("Value is outside of the range of an unsigned byte: " + data);
        }
        add((byte) data);
    }

    public void putUnsignedShort(int data) {
        if (data < 0 || data > 0xFFFF) {
            throw new IllegalArgumentException("Value is outside of the range of an unsigned short: " + data);
        }
        add((byte) data);
        add((byte) (data >> 8));
    }
}
