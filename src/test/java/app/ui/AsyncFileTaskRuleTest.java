/*
 * Runs one subclassed submit task twice, first with a successful answer and then with a failed
 * one, each time returning the second submit parameter as the server's value. The test records
 * what onResult gets and whether a loading dialog is still showing at that point.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.selvanor.framework.dto.DataFromServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The submit tasks (register, remark, group info, profile update): the server's return value
 * reaches the result handler, a failed answer arrives as null, and the loading box is gone by
 * then.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncFileTaskRuleTest {

    @Test
    public void successGivesTheReturnValueAndFailureGivesNull() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new ArrayList<>();
        List<Boolean> loadingShown = new ArrayList<>();

        // Results pile up across passes, so the second pass waits for a list of two.
        for (boolean success : new boolean[]{true, false}) {
            new AsyncFileTask(activity, "submitting") {
                @Override
                protected DataFromServer doRequest(Object... params) {
                    DataFromServer dfs = new DataFromServer();
                    dfs.setSuccess(success);
                    // params[1] is the "1" passed to submit below.
                    dfs.setReturnValue(params[1]);
                    return dfs;
                }

                @Override
                protected void onResult(Object data) {
                    // The latest dialog is the loading box, and it must already be dismissed here.
                    Dialog loading = ShadowDialog.getLatestDialog();
                    loadingShown.add(loading != null && loading.isShowing());
                    results.add(data);
                }
            }.submit(0, "1");
            // The loading box shows as soon as submit returns.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor(results, success ? 1 : 2);
        }

        // The failed answer's return value is replaced by null.
        assertEquals(Arrays.asList("1", null), results);
        assertEquals(Arrays.asList(false, false), loadingShown);
    }

    private static void waitFor(List<Object> results, int size) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 s in all, idling the main looper each time
        // so the posted result runs.
        for (int i = 0; i < 500 && results.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(results.size() < size);
    }
}
