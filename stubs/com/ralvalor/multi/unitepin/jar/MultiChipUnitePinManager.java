// Stand-in for the device's unite-PIN service: the PIN bound to each card and role.
package com.ralvalor.multi.unitepin.jar;

import android.content.Context;
import android.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiChipUnitePinManager {

    private static final MultiChipUnitePinManager instance = new MultiChipUnitePinManager();

    private final Map<String, String> pins = new ConcurrentHashMap<>();

    public static MultiChipUnitePinManager getInstance() {
        return instance;
    }

    public Pair<Integer, String> getPin(Context context, String cardId, int role) {
        String pin = pins.get(cardId + "/" + role);
        return pin == null ? new Pair<>(-1, null) : new Pair<>(0, pin);
    }

    /** Stand-in's own: the device binds a PIN to a card and role. */
    public void bindPin(String cardId, int role, String pin) {
        pins.put(cardId + "/" + role, pin);
    }
}
