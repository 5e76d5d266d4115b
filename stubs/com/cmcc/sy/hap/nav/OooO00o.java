// Stand-in for the CMCC (China Mobile) positioning SDK: keeps the ContentResolver the SDK is given.
package com.cmcc.sy.hap.nav;

import android.content.ContentResolver;

public class OooO00o {
    private static volatile ContentResolver contentResolver;

    public static void OooO00o(ContentResolver resolver) {
        contentResolver = resolver;
    }

    public static ContentResolver getContentResolver() {
        return contentResolver;
    }
}
