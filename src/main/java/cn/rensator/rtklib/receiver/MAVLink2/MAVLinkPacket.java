package cn.rensator.rtklib.receiver.MAVLink2;

import cn.rensator.rtklib.receiver.MAVLink2.Cors.CRC;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_cors_sattus;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.io.Serializable;

/**
 * MAVLink 2 packet. This class represents a single packet consisting of a
 * header, payload and checksum.
 */
public class MAVLinkPacket implements Serializable {


    public final static int MAVLINK_STX = 0xFE;

    private static final long serialVersionUID = 2095947771227815314L;

    /**
     * Sequence of packet
     */
    public int seq;

    /**
     * ID of system and component pair
     */
    public int sysid;
    public int compid;

    /**
     * ID of message in payload
     */
    public int msgid;

    /**
     * Payload length
     */
    public int paylen;

    public final int len;
    /**
     * Payload data
     */
    public MAVLinkPayload payload;

    /**
     * len is the fixed capacity. payloadIsFilled becomes true once the payload reaches it.
     */
    public MAVLinkPacket(final int maxPayloadSize) {
        len = maxPayloadSize;
        payload = new MAVLinkPayload(maxPayloadSize);
    }

    /*
     * Check for full payload
     */
    public boolean payloadIsFilled() {
        return payload.size() >= len;
    }

    /*
     * Checksum for CRC check.
     */

    public CRC crc;

    /*
     * Trim payload to obtain correct checksum
     */
    private int trimPayload() {
        int l = payload.size();
        for (int i = payload.size() - 1; i >= 0; i--) {
            if (payload.payload.get(i) != 0) {
                break;
            }
            l--;
        }
        return l;
    }

    /** Update CRC for this packet. */
    public void generateCRC() {
        if (crc == null) {
            crc = new CRC();
        } else {
            crc.start_checksum();
        }
        crc.update_checksum(paylen);
        crc.update_checksum(seq);
        crc.update_checksum(sysid);
        crc.update_checksum(compid);
        crc.update_checksum(msgid);
        // The read index is rewound so that getByte starts at the first payload byte.
        payload.resetIndex();
        int l = trimPayload();
        for (int i = 0; i < l; i++) {
            crc.update_checksum(payload.getByte());
        }
        crc.finish_checksum(msgid);
    }

    public byte[] encodePacket() {
        int l = trimPayload();
        // The frame is 6 header bytes, then l payload bytes, then 2 CRC bytes. For example, l=3
        // gives 11 bytes.
        byte[] buffer = new byte[8 + l];
        int i = 0;
        // paylen must take the trimmed length before generateCRC, or the CRC would not match the
        // header.
        paylen = l;
        buffer[i++] = (byte) MAVLINK_STX;
        buffer[i++] = (byte) (paylen & 0xFF);
        buffer[i++] = (byte) (seq & 0xFF);
        buffer[i++] = (byte) (sysid & 0xFF);
        buffer[i++] = (byte) (compid & 0xFF);
        buffer[i++] = (byte) (msgid & 0xFF);
        for (int j = 0; j < l; j++) {
            buffer[i++] = (byte) (payload.payload.get(j));
        }
        generateCRC();
        // The CRC is written low byte first.
        buffer[i++] = (byte) (crc.getLSB() & 0xFF);
        buffer[i++] = (byte) (crc.getMSB() & 0xFF);
        return buffer;
    }

    /**
     * Unpack the data in this packet and return a MAVLink message
     *
     * @return a MAVLink message decoded from this packet
     */
    public MAVLinkMessage unpack() {
        // Any unknown msgid returns null, so callers must check for it.
        MAVLinkMessage msg = null;
        switch (msgid) {
            case msg_lora_data.MAVLINK_MSG_ID_LORA_DATA:
                msg = new msg_lora_data(this);
                break;
            case msg_cors_sattus.MAVLINK_MSG_ID_CORS_SATTUS:
                msg = new msg_cors_sattus(this);
                break;
            case msg_custom_command_data48.MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48:
                msg = new msg_custom_command_data48(this);
                break;
            default:
                break;
        }
        return msg;
    }
}
