package cn.rensator.rtklib.receiver.MAVLink2.Cors;

/**
 * X.25 (CRC-16/MCRF4XX) checksum of a MAVLink frame, finished with one extra byte per message id.
 */
public class CRC {
    private int crcValue;

    public CRC() {
        start_checksum();
    }

    public void start_checksum() {
        crcValue = 0xFFFF;
    }

    public void update_checksum(int data) {
        int tmp = (data & 0xFF) ^ (crcValue & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        crcValue = ((crcValue >> 8) & 0xFF) ^ (tmp << 8) ^ (tmp << 3) ^ ((tmp >> 4) & 0x0F);
        crcValue &= 0xFFFF;
    }

    /**
     * The extra byte ties the checksum to the layout of the message id; sender and receiver share it.
     */
    public void finish_checksum(int msgid) {
        switch (msgid) {
            case msg_lora_data.MAVLINK_MSG_ID_LORA_DATA:
                update_checksum(0x5C);
                break;
            case msg_cors_sattus.MAVLINK_MSG_ID_CORS_SATTUS:
                update_checksum(0x21);
                break;
            case msg_custom_command_data48.MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48:
                update_checksum(0x8E);
                break;
            default:
                update_checksum(0);
                break;
        }
    }

    public int getMSB() {
        return (crcValue >> 8) & 0xFF;
    }

    public int getLSB() {
        return crcValue & 0xFF;
    }
}
