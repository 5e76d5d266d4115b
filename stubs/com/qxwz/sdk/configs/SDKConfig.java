// Stand-in for the QX (Qianxun) RTCM SDK: the account and callback given to init.
package com.qxwz.sdk.configs;

import com.qxwz.sdk.core.IRtcmSDKCallback;

public class SDKConfig {
    private final AccountInfo accountInfo;
    private final IRtcmSDKCallback rtcmSDKCallback;

    private SDKConfig(Builder builder) {
        this.accountInfo = builder.accountInfo;
        this.rtcmSDKCallback = builder.rtcmSDKCallback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public IRtcmSDKCallback getRtcmSDKCallback() {
        return rtcmSDKCallback;
    }

    public static class Builder {
        private AccountInfo accountInfo;
        private IRtcmSDKCallback rtcmSDKCallback;

        public Builder setAccountInfo(AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public Builder setRtcmSDKCallback(IRtcmSDKCallback rtcmSDKCallback) {
            this.rtcmSDKCallback = rtcmSDKCallback;
            return this;
        }

        public SDKConfig build() {
            return new SDKConfig(this);
        }
    }
}
