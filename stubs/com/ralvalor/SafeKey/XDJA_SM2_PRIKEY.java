// Stand-in for the SafeKey SM2 private-key structure of the device's maker.
package com.ralvalor.SafeKey;

public class XDJA_SM2_PRIKEY {

    public byte[] d = new byte[32];
}
