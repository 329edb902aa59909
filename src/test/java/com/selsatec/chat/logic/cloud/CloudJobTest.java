/*
 * Checks that the main page's cloud tab hosts CloudFlutterFragment and that its Flutter engine
 * answers the ubo channel with data the test prepared. The stub REST server, the current user and
 * the wallet tokens are set before MainActivity is built, and the Dart-side calls then read them
 * back.
 */
package com.selsatec.chat.logic.cloud;

import static org.junit.Assert.assertEquals;


import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.finance.TokenManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The AI tab of the main page opens the AI ("UBO") Flutter page, whose Dart side reads the
 * signed-in user's nickname and the wallet token from the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobTest {


    /**
     * Depth-first search for the first CloudFlutterFragment; only added fragments are searched
     * below, since getChildFragmentManager throws for a fragment with no host.
     */
    private static CloudFlutterFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof CloudFlutterFragment) return (CloudFlutterFragment) f;
            CloudFlutterFragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void aiTabOpensTheAiPageWithTheUser() throws Exception {
        RestServer.start();
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"400001\",\"nickname\":\"Ubo User\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        TokenManager.getInstance().setTokens("wallet-access-token", "wallet-refresh");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_cloud).performClick();
        CloudFlutterFragment[] ai = new CloudFlutterFragment[1];
        // The one-element array lets the lambda keep the fragment it found; the wait ends only
        // once that fragment exists and its engine has been created.
        Wait.until(() -> (ai[0] = find(main.getSupportFragmentManager().getFragments())) != null && ai[0].getFlutterEngine() != null);
        assertEquals("uboMain", ai[0].getDartEntrypointFunctionName());
        DartExecutor dart = ai[0].getFlutterEngine().getDartExecutor();
        // Each call reaches the app's handler for this channel as a Dart call would, and result()
        // gives back the value it answered with.
        assertEquals("Ubo User", dart.invokeFromDart("com.selsatec.chat/ubo", "getLocalUserNickname", null).result());
        assertEquals("wallet-access-token", dart.invokeFromDart("com.selsatec.chat/ubo", "getAuthToken", null).result());
    }
}
