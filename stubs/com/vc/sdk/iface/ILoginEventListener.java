// Stand-in for the P2P call SDK's login listener.
package com.vc.sdk.iface;

public interface ILoginEventListener {
    void onLoginSucc(long account, byte[] key);

    void onLoginFail(long account, byte[] key);
}
