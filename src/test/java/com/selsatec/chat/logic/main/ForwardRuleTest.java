/*
 * Exercises three refusal paths. SystemShareActivity is given intents it must reject and is
 * checked for the translated toast and for no started activity. ForwardTargetFlutterActivity is
 * opened with a message, closed through its channel, and then asked to forward, which returns an
 * error code.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.selsatec.chat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.chat.util.Translator;
import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Wait;

/**
 * The rules under sharing and forwarding: a share with nothing usable is refused, a file from the
 * app's own private data is not copied out by a share, and the forward page once closed has
 * nothing left to send.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardRuleTest {

    /**
     * Builds and sets up the share receiver, then waits until it finishes itself, which it does on
     * refusal too, before the toast and started activities are inspected.
     */
    private static SystemShareActivity receive(Intent share) {
        SystemShareActivity page = Robolectric.buildActivity(SystemShareActivity.class, share).setup().get();
        Wait.until(page::isFinishing);
        return page;
    }

    @Test
    public void aShareWithNothingUsableIsRefused() {
        // Text that is only whitespace counts as nothing usable.
        SystemShareActivity page = receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        // The toast must equal the translation of the given key, and no forward page may have been
        // started.
        assertEquals(Translator.translate(page, "system_share_empty"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aFileFromTheAppsOwnDataIsNotSharedOut() throws Exception {
        // A real file is written under the app's own data directory and shared by file URI; the
        // receiver answers with the prepare-failed message instead of opening a forward page.
        File secret = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs/login.xml");
        secret.getParentFile().mkdirs();
        Files.write(secret.toPath(), "<map/>".getBytes());
        SystemShareActivity page = receive(new Intent(Intent.ACTION_SEND).setType("text/xml").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        assertEquals(Translator.translate(page, "system_share_prepare_failed"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aClosedForwardPageHasNothingLeftToSend() {
        Intent open = ForwardTargetFlutterActivity.createMessageIntent(RuntimeEnvironment.getApplication(),
                new Message("u1", "u1", System.currentTimeMillis(), "hi", 0), 0);
        ForwardTargetFlutterActivity page = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, open).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // After close, forwardTo on the same engine gets the error code NO_MSG instead of sending.
        dart.invokeFromDart("com.selsatec.chat/forwardtarget", "close", null);
        Map<String, Object> args = new HashMap<>();
        args.put("targetId", "u2");
        args.put("isGroup", false);
        DartExecutor.DartReply reply = dart.invokeFromDart("com.selsatec.chat/forwardtarget", "forwardTo", args);
        assertEquals("NO_MSG", reply.errorCode());
    }
}
