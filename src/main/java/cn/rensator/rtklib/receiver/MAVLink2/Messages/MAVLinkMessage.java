/*
 * Abstract base holding message id, system id, component id and sequence number; each subclass
 * supplies pack to encode and unpack to decode.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Messages;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;

import java.io.Serializable;

/**
 * 构建MAVLink消息的基类
 *
 */
 public abstract class MAVLinkMessage implements Serializable {

  /**
   * Applies to this class only; msg_cors_sattus, for one, declares its own value.
   */
  private static final long serialVersionUID = -7754622750478538539L;

  /**
   * MAVLink Message ID
   */
  public int msgid;

  /**
   * 系统ID
   */
  public int sysid;

  /**
   * 组件ID
   */
  public int compid;
  /**
   * 包序列号
   */
  public int seq;

  /**
   * 根据载荷生成MAVLink数据包
   */
  public abstract MAVLinkPacket pack();

  /**
   * 将接收到的MAVLink数据包解码成结构体
   *
   * @param payload     要待解码的载荷
   */
  public abstract void unpack(MAVLinkPayload payload);
  
  
}
