// Stand-in for the CMCC (China Mobile) positioning SDK: the service port (coordinate frame) to use.
package com.cmcc.sy.hap.sdk;

public enum ServerPortEnum {
    CMCC_PORT_A,
    CMCC_PORT_B,
    CMCC_PORT_C
}
