/*
 * Integer codes 1 and 2 for CORS types; ENUM_END is one past the last code.
 */
package cn.rensator.rtklib.receiver.MAVLink2.enums;

public class MAV_CORS_TYPE {
    public static final int MAV_TYPE_BAT = 1;
    public static final int MAV_TYPE_LORA = 2;
    public static final int MAV_CORS_TYPE_ENUM_END = 3;
}
