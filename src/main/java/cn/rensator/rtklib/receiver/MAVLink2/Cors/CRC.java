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
            case 0xaa:
                update_checksum(0x5C);
                break;
            case 0xab:
                update_checksum(0x21);
                break;
            case 0xac:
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
