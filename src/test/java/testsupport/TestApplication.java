package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.selsatec.chat.MyApplication;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;

import session.SessionManager;

/**
 * The app's MyApplication as every test starts it (named in robolectric.properties), with Robolectric
 * refusing, as a device does, to start an activity that no manifest declares. The device's own pages
 * that the app opens (permission dialog, pickers, camera, viewers, share sheet, settings, screen-capture
 * consent) are declared here, as the device's system apps declare them. After each test the app's IM
 * session ends, so that no IM event reaches an earlier test's pages while the next test starts.
 */
public class TestApplication extends MyApplication implements TestLifecycleApplication {
    private static final String[] SYSTEM_ACTIONS = {"android.content.pm.action.REQUEST_PERMISSIONS",
            Intent.ACTION_VIEW, Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT,
            MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_SENDTO,
            Intent.ACTION_CHOOSER, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION};
    private static final String[] SCHEMES = {"content", "file", "http", "https", "package", "mailto", "tel"};

    @Override
    public void onCreate() {
        shadowOf(this).checkActivities(true);
        ShadowPackageManager pm = shadowOf(getPackageManager());
        ComponentName system = new ComponentName(getPackageManager().getPermissionControllerPackageName(), "SystemPage");
        pm.addActivityIfNotPresent(system);
        // One filter for each shape of data: none, a type, a scheme, both.
        for (int shape = 0; shape < 4; shape++) {
            IntentFilter filter = new IntentFilter();
            for (String action : SYSTEM_ACTIONS) filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            if ((shape & 1) != 0) for (String scheme : SCHEMES) filter.addDataScheme(scheme);
            if ((shape & 2) != 0) {
                try {
                    filter.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new AssertionError(e);
                }
            }
            pm.addIntentFilterForActivity(system, filter);
        }
        pm.addActivityIfNotPresent(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent());
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        SessionManager.getInstance().stopImService();
        // events the IM client had already handed on run within this test
        long end = System.currentTimeMillis() + 100;
        Wait.until(() -> System.currentTimeMillis() > end);
    }
}
