package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_custom_command_data48 extends MAVLinkMessage{

  public static final int MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48 = 172;
  /**
   * 2 (command) + 2 (len) + 1 (result) + 3 (reserved) + 48 (data) = 56 bytes.
   */
  public static final int MAVLINK_MSG_LENGTH = 56;
  private static final long serialVersionUID = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;


  public int command;
  public int len;
  public short result;
  public short[] reserved = new short[3]; 
  public short[] data = new short[48];

  /**
   * Generates the payload for a mavlink message for a message of this type
   */
  @Override
  public MAVLinkPacket pack() {
    MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
    packet.sysid = 255;
    packet.compid = 190;
    packet.msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
    
    // This order is the byte layout; unpack reads the same order, so the two must change together.
    packet.payload.putUnsignedShort(command);
    packet.payload.putUnsignedShort(len);
    packet.payload.putUnsignedByte(result);
    for (int i = 0; i < reserved.length; i++) {
      packet.payload.putUnsignedByte(reserved[i]);
    }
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
    // Rewinds so the 8 fixed header bytes are read from byte 0.
    payload.resetIndex();
    command = payload.getUnsignedShort();
    len = payload.getUnsignedShort();
    result = payload.getUnsignedByte();
    for (int i = 0; i < this.reserved.length; i++) {
      reserved[i] = payload.getUnsignedByte();
    }
    // the remaining byte count is taken once, before reading advances the index
    int remaining = payload.size() - payload.index;
    // Caps reads at 48, so a longer payload cannot overrun data and a shorter one stops at its
    // end. For example, a 30-byte payload leaves 22 bytes, filling data[0..21]; the other entries
    // keep their earlier values.
    int count = Math.min(remaining, data.length);
    for (int i = 0; i < count; i++) {
      data[i] = payload.getUnsignedByte();
    }
    
  }

  /**
   * Constructor for a new message, just initializes the msgid
   */
  public msg_custom_command_data48() {
    this.msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
  }

  /**
   * Constructor for a new message, initializes msgid and all payload variables
   */
  public msg_custom_command_data48(MAVLinkPacket mavLinkPacket) {
    this.sysid = mavLinkPacket.sysid;
    this.compid = mavLinkPacket.compid;
    this.msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
    unpack(mavLinkPacket.payload);        
  }

  /**
   * Returns a string with the MSG name and data
   */
  @Override
  public String toString() {
    return "MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48"
      +" - sysid:"+sysid
      +" compid:"+compid
      +" command:"+command
      +" len:"+len
      +" result:"+result
      +" reserved:"+reserved
      +" data:"+data
      ;
    }

}
