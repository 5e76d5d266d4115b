package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_empty extends MAVLinkMessage{

  /**
   * -1 marks the empty message, for which pack builds no packet.
   */
  public static final int MAVLINK_MSG_ID_EMPTY = -1;
  /**
   * Created once when the class loads and handed out by getInstance.
   */
  private static msg_empty instance = new msg_empty();
  
  /**
   * An empty message has no packet; always returns null
   */
  @Override
  public MAVLinkPacket pack() {
    return null;
  }

  /**
   * An empty message has no payload; nothing is decoded
   *
   * @param payload
   * Payload to decode
   */
  @Override
  public void unpack(MAVLinkPayload payload) {
    
  }

  /**
   * Constructor
   */
  public msg_empty() {
    this.msgid = MAVLINK_MSG_ID_EMPTY;
  }

  /**
   * Constructor for a message received in a packet, copies sysid and compid
   *
   * @param mavLinkPacket
   *            received packet
   */
  public msg_empty(MAVLinkPacket mavLinkPacket) {
    // Only the packet's ids are kept; unpack ignores the payload.
    this.sysid = mavLinkPacket.sysid;
    this.compid = mavLinkPacket.compid;
    this.msgid = MAVLINK_MSG_ID_EMPTY;
    unpack(mavLinkPacket.payload);
  }

  /**
   * Returns a string with the MSG name
   */
  @Override
  public String toString() {
    return "MAVLINK_MSG_EMPTY";
    
  }

  /**
   * Every caller gets the same object, so a field set through one reference shows through all of
   * them.
   */
  public static msg_empty getInstance() {
    return instance;
  }
}
