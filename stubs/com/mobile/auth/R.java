// Stand-in written for this app: the carrier sign-in library's resource ids that the app reads.
package com.mobile.auth;

public final class R {
    public static final class id {
        public static final int text = 0x7f0a0001;
    }
}
