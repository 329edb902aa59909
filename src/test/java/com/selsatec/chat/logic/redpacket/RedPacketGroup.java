package com.selsatec.chat.logic.redpacket;

import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;

/**
 * Test support for the red-packet rule tests: a group of three members, A (who sends the packets:
 * 10 USDT in the wallet, pay password 123456), B and C.
 */
public class RedPacketGroup {
    public final String a, b, c, gid;

    public RedPacketGroup() {
        RestServer.start();
        SideServer.start();
        ChatStore db = ChatStore.get();
        long n = System.nanoTime();
        a = db.register("rp.a" + n + "@test.example", "pw", "A", "1");
        b = db.register("rp.b" + n + "@test.example", "pw", "B", "1");
        c = db.register("rp.c" + n + "@test.example", "pw", "C", "1");
        ChatStore.Group g = db.createGroup(a, "A");
        db.addMember(g, a, "A");
        db.addMember(g, b, "B");
        db.addMember(g, c, "C");
        gid = g.gid;
        db.deposit(a, "USDT", "10");
        db.setPayPassword(a, "123456");
    }
}
