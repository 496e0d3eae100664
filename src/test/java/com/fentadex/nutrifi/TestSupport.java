package com.fentadex.nutrifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.fentadex.nutrifi.util.AppVolley;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Waits the way a user does: the main looper runs until the server's answer has been handled. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Polls for up to 20 seconds. The condition is checked only after the main looper idles, and
     * the 10 ms sleep gives background threads time to deliver. On timeout this throws
     * AssertionError.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Counts the requests that the app's queue finishes from now on, answered or cancelled. */
    static AtomicInteger finishedRequests() {
        AtomicInteger finished = new AtomicInteger();
        // The listener is never removed, so call this before queueing the requests that should
        // count.
        AppVolley.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        });
        return finished;
    }

    /** FileProvider keeps its folders for the whole process, and each test has a data folder of its own. */
    static void forgetFileProviderFolders() throws Exception {
        // This reads a private static field by name, and it throws NoSuchFieldException if
        // FileProvider renames it.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * This gives null when no dialog has been shown or the dialog has no message view.
     */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
