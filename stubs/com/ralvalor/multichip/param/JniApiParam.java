// Stand-in for the device's multi-chip service client: one card the service reports.
package com.ralvalor.multichip.param;

public class JniApiParam {

    public int chipType;
    public String cardId;

    public JniApiParam(int chipType, String cardId) {
        this.chipType = chipType;
        this.cardId = cardId;
    }
}
