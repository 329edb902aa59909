// Stand-in for the P2P call SDK's AccountManager (the SDK's binary is not part of the project):
// the account this device is signed in to the P2P network with (0 = none).
package com.vc.sdk;

public class AccountManager {
    public static long myAccount;
}
