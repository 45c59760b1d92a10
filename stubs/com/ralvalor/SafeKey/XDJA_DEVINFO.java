// Stand-in for the SafeKey device-info structure of the device's maker.
package com.ralvalor.SafeKey;

public class XDJA_DEVINFO {

    public byte[] cardid = new byte[32];
}
