package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * PermissionHelper reports a full grant to the granted observer and a refusal, with the refused
 * permissions, to the denied observer only.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperRuleTest {
    /**
     * One entry per call, so a double report would show as a second entry.
     */
    private final List<Object> granted = new ArrayList<>();
    private final List<Object> denied = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // A fresh activity each test, so no pending request carries over.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void request() {
        // As the launch page calls it: no explanation UI, only the system dialog.
        PermissionHelper.requestPermissions(activity, (o, arg) -> granted.add(arg), (o, arg) -> denied.add(arg), false);
    }

    /** Plays the system permission dialog: answers the pending request with the given results. */
    private String[] answer(int... results) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Names come from the request itself, so the results line up with the order and subset the
        // helper asked for.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered as the activity result for that request, which reaches the helper's result
        // handling.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return names;
    }

    @Test
    public void alreadyGrantedPermissionsGoStraightToTheGrantedObserver() {
        // Both are granted before the call, so no request should start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        request();

        assertEquals(Collections.singletonList(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)), granted);
        assertTrue(denied.isEmpty());
        // Null shows no system dialog was asked for.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void grantInTheSystemDialogReachesTheGrantedObserver() {
        String[] asked = answerAfterRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // Camera first, then the microphone.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        assertEquals(Collections.singletonList(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)), granted);
        assertTrue(denied.isEmpty());
    }

    @Test
    public void refusalReachesOnlyTheDeniedObserverWithTheRefusedPermissions() {
        // The camera is granted already, so the system is asked for the microphone alone.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // One result for the one permission asked.
        String[] asked = answerAfterRequest(PackageManager.PERMISSION_DENIED);

        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        // Only the refused permission is reported.
        assertEquals(Collections.singletonList(Collections.singletonList(Manifest.permission.RECORD_AUDIO)), denied);
        assertTrue(granted.isEmpty());
    }

    @Test
    public void guidedRequestAlsoReportsARefusalToTheDeniedObserverOnly() {
        // As the call screens call it: with the explanation popup and the go-to-settings dialog.
        PermissionHelper.requestPermissions(activity, (o, arg) -> granted.add(arg), (o, arg) -> denied.add(arg));

        // Camera granted, microphone refused; idling lets the guided popups' posted work run.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(Collections.singletonList(Manifest.permission.RECORD_AUDIO)), denied);
        // A partial grant still reaches only the denied observer.
        assertTrue(granted.isEmpty());
    }

    /**
     * Checks that no observer fired before the system answered, then answers.
     */
    private String[] answerAfterRequest(int... results) {
        request();
        assertTrue(granted.isEmpty() && denied.isEmpty());
        return answer(results);
    }
}
