// Stand-in for the CMCC (China Mobile) positioning SDK: hands out the running Application.
package com.cmcc.sy.hap.inner;

import android.app.ActivityThread;
import android.app.Application;

public class ApplicationProvider {
    public static Application OooO00o() {
        return ActivityThread.currentApplication();
    }
}
