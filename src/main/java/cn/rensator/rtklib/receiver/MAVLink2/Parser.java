package cn.rensator.rtklib.receiver.MAVLink2;

/**
 * Byte-at-a-time MAVLink v1 frame reader: STX 0xFE, length, seq, sysid, compid, msgid, payload,
 * CRC low byte then high byte. A frame whose CRC does not match is dropped.
 */
public class Parser {

    private enum State {
        IDLE, LEN, SEQ, SYSID, COMPID, MSGID, PAYLOAD, CRC1, CRC2
    }

    private State state = State.IDLE;
    private MAVLinkPacket packet;
    private int crcLow;

    public void reset() {
        state = State.IDLE;
        packet = null;
    }

    /**
     * @param c one received byte, 0..255
     * @return the packet once its last CRC byte has arrived and matched, else null
     */
    public MAVLinkPacket mavlink_parse_char(int c) {
        switch (state) {
            case IDLE:
                if (c == MAVLinkPacket.MAVLINK_STX) {
                    state = State.LEN;
                }
                break;
            case LEN:
                packet = new MAVLinkPacket(c);
                packet.paylen = c;
                state = State.SEQ;
                break;
            case SEQ:
                packet.seq = c;
                state = State.SYSID;
                break;
            case SYSID:
                packet.sysid = c;
                state = State.COMPID;
                break;
            case COMPID:
                packet.compid = c;
                state = State.MSGID;
                break;
            case MSGID:
                packet.msgid = c;
                state = packet.payloadIsFilled() ? State.CRC1 : State.PAYLOAD;
                break;
            case PAYLOAD:
                packet.payload.add((byte) c);
                if (packet.payloadIsFilled()) {
                    state = State.CRC1;
                }
                break;
            case CRC1:
                crcLow = c;
                state = State.CRC2;
                break;
            case CRC2:
                state = State.IDLE;
                packet.generateCRC();
                if (packet.crc.getLSB() == crcLow && packet.crc.getMSB() == c) {
                    return packet;
                }
                break;
        }
        return null;
    }
}
