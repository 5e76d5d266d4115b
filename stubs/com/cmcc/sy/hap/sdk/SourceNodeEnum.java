// Stand-in for the CMCC (China Mobile) positioning SDK: the source node (mount point) to use.
package com.cmcc.sy.hap.sdk;

public enum SourceNodeEnum {
    NODE1,
    NODE3,
    NODE5,
    NODE6
}
