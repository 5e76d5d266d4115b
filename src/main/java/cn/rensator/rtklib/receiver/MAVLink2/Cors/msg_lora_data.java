package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_lora_data extends MAVLinkMessage{

  public static final int MAVLINK_MSG_ID_LORA_DATA = 170;
  /**
   * 1 (frame) + 1 (count) + 253 (data) = 255 bytes.
   */
  public static final int MAVLINK_MSG_LENGTH = 255;
  private static final long serialVersionUID = MAVLINK_MSG_ID_LORA_DATA;


  public short frame; /* 数据包编号 */
  public short count; /* 分包总数 */
  public short[] data = new short[253]; /* 自定义数据指令字节码 */

  /**
   * Generates the payload for a mavlink message for a message of this type
   */
  @Override
  public MAVLinkPacket pack() {
    MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
    packet.sysid = 255;
    packet.compid = 190;
    packet.msgid = MAVLINK_MSG_ID_LORA_DATA;
    
    // frame and count come first; unpack reads them in this order before the data bytes.
    packet.payload.putUnsignedByte(frame);
    packet.payload.putUnsignedByte(count);
    for (int i = 0; i < data.length; i++) {
      packet.payload.putUnsignedByte(data[i]);
    }
    return packet;
  }

  /**
   * Decode a mavlink message into a struct
   * @param payload payload to decode
   */
  @Override
  public void unpack(MAVLinkPayload payload) {
    // Rewinds so frame is always taken from byte 0.
    payload.resetIndex();
    frame = payload.getUnsignedByte();
    count = payload.getUnsignedByte();
    // the remaining byte count is taken once, before reading advances the index
    int remaining = payload.size() - payload.index;
    // Reads at most 253 bytes after the 2-byte header. For example, a 102-byte payload leaves 100,
    // filling data[0..99]. data[100..252] keep their earlier values because the array is reused,
    // not cleared.
    int limit = Math.min(remaining, data.length);
    for (int i = 0; i < limit; i++) {
      data[i] = payload.getUnsignedByte();
    }
    
  }

  /**
   * Constructor for a new message, just initializes the msgid
   */
  public msg_lora_data() {
    this.msgid = MAVLINK_MSG_ID_LORA_DATA;
  }

  /**
   * Constructor for a new message, initializes msgid and all payload variables
   */
  public msg_lora_data(MAVLinkPacket mavLinkPacket) {
    this.sysid = mavLinkPacket.sysid;
    this.compid = mavLinkPacket.compid;
    this.msgid = MAVLINK_MSG_ID_LORA_DATA;
    unpack(mavLinkPacket.payload);        
  }

  /**
   * Returns a string with the MSG name and data
   */
  @Override
  public String toString() {
    return "MAVLINK_MSG_ID_LORA_DATA"
      +" - sysid:"+sysid
      +" compid:"+compid
      +" frame:"+frame
      +" count:"+count
      +" data:"+data
      ;
    }

}
