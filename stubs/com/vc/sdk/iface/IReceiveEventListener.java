// Stand-in for the P2P call SDK's event listener: what = event id (as the app reads them:
// 1 video request, 2 voice request, 8 accepted, 11 rejected, 18 closed, 20 P2P connected,
// 29 switched to voice, -2 P2P connection failed), the peer's account and optional detail.
package com.vc.sdk.iface;

public interface IReceiveEventListener {
    void onReceiveEvent(int what, long fromAccount, byte[] detail);
}
