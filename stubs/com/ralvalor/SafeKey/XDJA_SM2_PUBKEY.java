// Stand-in for the SafeKey SM2 public-key structure of the device's maker.
package com.ralvalor.SafeKey;

public class XDJA_SM2_PUBKEY {

    public byte[] x = new byte[32];
    public byte[] y = new byte[32];
}
