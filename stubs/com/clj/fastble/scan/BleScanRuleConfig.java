// Stand-in for FastBle's BleScanRuleConfig: the names a scan matches and how long it runs.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private final boolean fuzzyName;
    private final String[] deviceNames;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        fuzzyName = builder.fuzzyName;
        deviceNames = builder.deviceNames;
        scanTimeOut = builder.scanTimeOut;
    }

    public boolean isFuzzyName() {
        return fuzzyName;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Only the name filter and the timeout can be set in this stub; FastBle's builder can also set
     * service UUIDs, a MAC address and auto-connect.
     */
    public static class Builder {
        private boolean fuzzyName;
        private String[] deviceNames;
        private long scanTimeOut = 10000;

        public Builder setDeviceName(boolean fuzzy, String... names) {
            fuzzyName = fuzzy;
            deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
