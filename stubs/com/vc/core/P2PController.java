// Stand-in for the P2P call SDK's P2PController. The SDK's signalling and media go through its
// own native library and relay server, which are not part of the project and are not rebuilt.
// This keeps the states the app drives: network init, login (answered on the main thread
// through the login listener), the registered event listeners, and every call action the app
// takes (kept in actions(), e.g. "request 1001->1002 type=1"). Actions need an initialised
// network and the signed-in account (else -1). Accepting (receiveAction deal 0) reports P2P
// connected (event 20) for the peer, as the SDK does once the media path is up. A test plays the
// peer's side with peerEvent().
package com.vc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.iface.IReceiveEventListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PController {

    private static P2PController instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IReceiveEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private volatile ILoginEventListener loginListener;
    private volatile boolean netInited;
    private volatile long loggedInAccount;

    public static synchronized P2PController getInstance() {
        if (instance == null) {
            instance = new P2PController();
        }
        return instance;
    }

    public void initNet(Context context) {
        netInited = true;
    }

    public void uinit() {
        netInited = false;
        loggedInAccount = 0;
        listeners.clear();
    }

    public void setLoginEventListener(ILoginEventListener listener) {
        loginListener = listener;
    }

    public void registryRequestEventListener(IReceiveEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegistryRequestEventListener(IReceiveEventListener listener) {
        listeners.remove(listener);
    }

    public int userLogin(long account, String key) {
        if (!netInited || account <= 0) {
            return -1;
        }
        loggedInAccount = account;
        byte[] k = key != null ? key.getBytes(StandardCharsets.UTF_8) : null;
        mainHandler.post(() -> {
            ILoginEventListener l = loginListener;
            if (l != null) {
                l.onLoginSucc(account, k);
            }
        });
        return 0;
    }

    public void userLogOut(long account) {
        loggedInAccount = 0;
    }

    public int requestAction(long myAccount, long toAccount, int apn, int type) {
        return act(myAccount, "request " + myAccount + "->" + toAccount + " type=" + type);
    }

    public int receiveAction(long myAccount, long fromAccount, int apn, int type, int deal) {
        int r = act(myAccount, "receive " + myAccount + "<-" + fromAccount + " type=" + type + " deal=" + deal);
        if (r == 0 && deal == 0) {
            mainHandler.post(() -> deliver(20, fromAccount, null));
        }
        return r;
    }

    public int cancelAction(long myAccount, long toAccount, int type) {
        return act(myAccount, "cancel " + myAccount + "->" + toAccount + " type=" + type);
    }

    public int closeAction(long myAccount, long toAccount, int type) {
        return act(myAccount, "close " + myAccount + "->" + toAccount + " type=" + type);
    }

    private int act(long myAccount, String action) {
        if (!netInited || myAccount == 0 || myAccount != loggedInAccount) {
            return -1;
        }
        actions.add(action);
        return 0;
    }

    private void deliver(int what, long fromAccount, byte[] detail) {
        for (IReceiveEventListener l : listeners) {
            l.onReceiveEvent(what, fromAccount, detail);
        }
    }

    // ---- The peer's side (for tests) ----

    /** The call actions taken so far, oldest first. */
    public List<String> actions() {
        return new ArrayList<>(actions);
    }

    /** An event from the peer (through the SDK) reaches every registered listener. */
    public void peerEvent(int what, long fromAccount, byte[] detail) {
        deliver(what, fromAccount, detail);
    }
}
