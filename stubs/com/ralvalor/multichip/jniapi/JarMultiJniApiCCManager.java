// Stand-in for the device's multi-chip service: SM4 with a card's own keys.
package com.ralvalor.multichip.jniapi;

public class JarMultiJniApiCCManager {

    private static final JarMultiJniApiCCManager instance = new JarMultiJniApiCCManager();

    public static JarMultiJniApiCCManager getInstance() {
        return instance;
    }

    public int SM4(JarJniApiProxy proxy, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        if (proxy == null) {
            return JarJniApiProxy.NO_CARD;
        }
        return JarJniApiProxy.sm4(proxy.key(kID), dataIn, dataLen, flag, dataOut, IV);
    }
}
