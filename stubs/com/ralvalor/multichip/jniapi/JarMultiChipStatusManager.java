// Stand-in for the device's multi-chip service: tells listeners of cards put in and taken out.
package com.ralvalor.multichip.jniapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JarMultiChipStatusManager {

    public interface MultiChipStatusListener {
        void chipAdd(String cardId, int cardType);

        void chipRemove(int cardType);

        void serviceStart();

        void serviceDeath();
    }

    private static final JarMultiChipStatusManager instance = new JarMultiChipStatusManager();

    private final List<MultiChipStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static JarMultiChipStatusManager getInstance() {
        return instance;
    }

    public void registerListener(Context context, MultiChipStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void chipAdd(String cardId, int chipType) {
        for (MultiChipStatusListener listener : listeners) {
            listener.chipAdd(cardId, chipType);
        }
    }

    void chipRemove(int chipType) {
        for (MultiChipStatusListener listener : listeners) {
            listener.chipRemove(chipType);
        }
    }
}
