/*
 * Converts message 171 to and from a two-byte payload: type, then status, one unsigned byte each.
 * The packet constructor copies sysid and compid, then calls unpack.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_cors_sattus extends MAVLinkMessage{

  public static final int MAVLINK_MSG_ID_CORS_SATTUS = 171;
  /**
   * Payload size given to MAVLinkPacket; it matches the two one-byte fields that pack writes.
   */
  public static final int MAVLINK_MSG_LENGTH = 2;
  private static final long serialVersionUID = MAVLINK_MSG_ID_CORS_SATTUS;

  public short type;
  public short status;

  @Override
  public MAVLinkPacket pack() {
    MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
    // Outgoing packets always use sysid 255 and compid 190, ignoring this message's own sysid and
    // compid fields.
    packet.sysid = 255;
    packet.compid = 190;
    packet.msgid = MAVLINK_MSG_ID_CORS_SATTUS;
    
    packet.payload.putUnsignedByte(type);
    packet.payload.putUnsignedByte(status);
    
    return packet;
  }

  @Override
  public void unpack(MAVLinkPayload payload) {
    // Resetting first makes reading start at byte zero even on a payload already read; the read
    // order must mirror pack.
    payload.resetIndex();
    type = payload.getUnsignedByte();
    status = payload.getUnsignedByte();
    
  }

  /**
   * Constructor for a new message, just initializes the msgid
   */
  public msg_cors_sattus() {
    this.msgid = MAVLINK_MSG_ID_CORS_SATTUS;
  }

  /**
   * Constructor for a new message, initializes msgid and all payload variables
   */
  public msg_cors_sattus(MAVLinkPacket mavLinkPacket) {
    this.sysid = mavLinkPacket.sysid;
    this.compid = mavLinkPacket.compid;
    this.msgid = MAVLINK_MSG_ID_CORS_SATTUS;
    unpack(mavLinkPacket.payload);        
  }

  /**
   * Returns a string with the MSG name and data
   */
  @Override
  public String toString() {
    return "MAVLINK_MSG_ID_CORS_SATTUS"
      +" - sysid:"+sysid
      +" compid:"+compid
      +" type:"+type
      +" status:"+status
      ;
    }

}
