package com.selsatec.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.android.FlutterActivity;
import stubs.server.ImServer;
import stubs.server.RestServer;
import stubs.server.SideServer;
import io.flutter.embedding.engine.dart.DartExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test of a job): starts the replacement servers, then the app from its
 * launcher intent, follows each activity it starts to the first page a user sees, prints the chain
 * and the visible text, and saves a screenshot to target/start-screen.png.
 * No Dart runs on the host, so on a Flutter page this plays what its Dart side does on start
 * (the launch page asks isFirstLaunch and checkAutoLogin, then navigates).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RestServer.start();
        ImServer.start();
        SideServer.start();

        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> chain = new ArrayList<>();
        Activity page = null;
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            page = Robolectric.buildActivity(cls, intent).setup().get();
            chain.add(cls.getSimpleName());
            ShadowLooper.idleMainLooper();
            if (page instanceof FlutterActivity)
                playDartStart((FlutterActivity) page);
            intent = shadowOf(page).getNextStartedActivity();
        }

        System.out.println("[start] activity chain: " + String.join(" -> ", chain));
        if (page instanceof FlutterActivity) {
            DartExecutor dart = ((FlutterActivity) page).getFlutterEngine().getDartExecutor();
            System.out.println("[start] Flutter page, Dart entrypoint: " + dart.getEntrypoint().dartEntrypointFunctionName);
        }
        View decor = page.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectText(decor, texts);
        System.out.println("[start] visible text: " + (texts.isEmpty() ? "(none)" : String.join(" | ", texts)));

        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    /**
     * What the Dart side of a Flutter page does when it starts (the launch page: ask isFirstLaunch
     * and checkAutoLogin, then navigate to the login page when there is no saved login).
     */
    private static void playDartStart(FlutterActivity page) throws InterruptedException {
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        String entry = dart.getEntrypoint() == null ? null : dart.getEntrypoint().dartEntrypointFunctionName;
        if ("launchMain".equals(entry)) {
            String channel = "com.selsatec.chat/launch";
            // a saved login answers "checking" and reports later through onAutoLoginResult
            dart.setDartHandler(channel, (call, result) -> {
                if ("onAutoLoginResult".equals(call.method))
                    dart.invokeFromDart(channel, Boolean.TRUE.equals(call.arguments) ? "navigateToMain" : "navigateToLogin", null);
                result.success(null);
            });
            System.out.println("[start] launch page: isFirstLaunch=" + dart.invokeFromDart(channel, "isFirstLaunch", null));
            DartExecutor.DartReply login = dart.invokeFromDart(channel, "checkAutoLogin", null);
            System.out.println("[start] launch page: checkAutoLogin=" + login);
            if ("no_token".equals(login.result()))
                dart.invokeFromDart(channel, "navigateToLogin", null);
            for (int i = 0; i < 100 && !page.isFinishing(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
        }
    }

    private static void collectText(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0)
                out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collectText(g.getChildAt(i), out);
        }
    }
}
