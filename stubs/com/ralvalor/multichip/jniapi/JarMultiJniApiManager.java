// Stand-in for the device's multi-chip service: the cards that are in and a proxy to each.
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multichip.param.JniApiParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JarMultiJniApiManager {

    private static final JarMultiJniApiManager instance = new JarMultiJniApiManager();

    private final Map<String, JniApiParam> params = new LinkedHashMap<>();
    private final Map<String, JarJniApiProxy> proxies = new LinkedHashMap<>();

    public static JarMultiJniApiManager getInstance() {
        return instance;
    }

    public synchronized Pair<Integer, List<JniApiParam>> getAll(Context context) {
        return new Pair<>(0, new ArrayList<>(params.values()));
    }

    public synchronized Pair<Integer, JarJniApiProxy> make(Context context, String cardId) {
        JarJniApiProxy proxy = proxies.get(cardId);
        return proxy == null ? new Pair<>(JarJniApiProxy.NO_CARD, null) : new Pair<>(0, proxy);
    }

    /** Stand-in's own: the device puts a card in. */
    public JarJniApiProxy insert(String cardId, int chipType, String pin) {
        JarJniApiProxy proxy = new JarJniApiProxy(cardId, pin);
        synchronized (this) {
            params.put(cardId, new JniApiParam(chipType, cardId));
            proxies.put(cardId, proxy);
        }
        JarMultiChipStatusManager.getInstance().chipAdd(cardId, chipType);
        return proxy;
    }

    /** Stand-in's own: the device takes a card out. */
    public void remove(String cardId) {
        JniApiParam param;
        synchronized (this) {
            param = params.remove(cardId);
            proxies.remove(cardId);
        }
        if (param != null) {
            JarMultiChipStatusManager.getInstance().chipRemove(param.chipType);
        }
    }
}
