/*
 * Checks the flags on Message that decide which long-press actions are offered, using messages
 * built directly with a chosen sender, type and send status. signIn logs the IM client in as ME
 * before each test, and messages sent by ME are the own messages. Each test varies one factor, the
 * send status, the sender or the type, and asserts isRevokeEnabled, isForwardEnabled and
 * isQuoteEnabled.
 */
package com.selsatec.chat.logic.chat_root.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import session.SessionManager;

/**
 * Which long-press actions a chat message offers: revoke only for one's own message once
 * the server has it, forward and quote never for control, call-record or red-packet messages, and
 * no quote for a meeting card.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionRuleTest {
    /**
     * Login id of the signed-in user; messages sent from this id are the own messages in these
     * tests.
     */
    private static final String ME = "400070";

    @Before
    public void signIn() {
        // The login id is kept even though no IM server answers here.
        SessionManager.getInstance().getClient().login(new PLoginInfo(ME, "token"));
    }

    /**
     * Builds a message with fixed nickname and text and the current time; only sender, type and
     * send status vary between tests.
     */
    private static Message msg(String from, int type, int sendStatus) {
        Message m = new Message(from, "nick", System.currentTimeMillis(), "text", type);
        m.setSendStatus(sendStatus);
        return m;
    }

    @Test
    public void ownMessageCanBeRevokedForwardedAndQuotedOnlyOnceTheServerHasIt() {
        // While an own message is still sending, none of the three actions is enabled.
        Message sending = msg(ME, 0, Message.SendStatus.sending);
        assertFalse(sending.isRevokeEnabled());
        assertFalse(sending.isForwardEnabled());
        assertFalse(sending.isQuoteEnabled());

        Message failed = msg(ME, 0, Message.SendStatus.sendFaild);
        assertFalse(failed.isRevokeEnabled());
        assertFalse(failed.isForwardEnabled());

        Message received = msg(ME, 0, Message.SendStatus.beReceived);
        assertTrue(received.isRevokeEnabled());
        assertTrue(received.isForwardEnabled());
        assertTrue(received.isQuoteEnabled());
    }

    @Test
    public void peersMessageIsNeverRevokableButForwardableWhateverItsStatus() {
        // An incoming message stays forwardable and quotable even with status sending; only own
        // messages depend on send status here.
        Message incoming = msg("400071", 1, Message.SendStatus.sending);
        assertFalse(incoming.isRevokeEnabled());
        assertTrue(incoming.isForwardEnabled());
        assertTrue(incoming.isQuoteEnabled());
    }

    @Test
    public void controlCallRecordRedPacketAndMeetingMessagesAreLimited() {
        // Types 90 and 91 allow neither revoke nor forward, even when the message is one's own and
        // acknowledged.
        for (int type : new int[]{90, 91}) {
            Message control = msg(ME, type, Message.SendStatus.beReceived);
            assertFalse(control.isRevokeEnabled());
            assertFalse(control.isForwardEnabled());
        }
        // Types 9 and 10 from the peer can be neither forwarded nor quoted.
        for (int type : new int[]{9, 10}) {
            Message m = msg("400071", type, Message.SendStatus.beReceived);
            assertFalse(m.isForwardEnabled());
            assertFalse(m.isQuoteEnabled());
        }
        // A meeting card may be forwarded but not quoted.
        Message meeting = msg("400071", MeetingMessage.TYPE, Message.SendStatus.beReceived);
        assertTrue(meeting.isForwardEnabled());
        assertFalse(meeting.isQuoteEnabled());
    }
}
