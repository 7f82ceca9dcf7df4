/*
 * Test helpers that run services the way Android would and collect local broadcasts. `record`
 * registers a receiver that appends matching broadcasts to a list. Local broadcasts reach that
 * list only while the main looper runs, so `await` idles the looper in a polling loop until a
 * condition holds. `run` starts a service for one intent, waits until it stops itself and then
 * destroys it. `runStartedServices` uses `run` to drain the starts that Robolectric has recorded.
 */
package com.braviren.athanmadina;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Runs services as Android would (Robolectric runs none that the code starts), and records local
// broadcasts.
final class ServiceTestSupport {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private ServiceTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // idles the main looper, which delivers local broadcasts, until the condition holds
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds, polling every 5 ms. Each pass delivers any queued broadcasts
        // first, so conditions on recorded events can become true.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static List<Intent> record(String... actions) {
        final List<Intent> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it, and broadcasts
        // with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so every list this returns keeps growing for the
        // rest of the test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        return events;
    }

    // the first event with this action that names the url (any url when it is null)
    static Intent event(List<Intent> events, String action, String url) {
        for (Intent intent : events) {
            // A null url matches any intent with the action. Otherwise the url must equal either
            // the FROM_URI extra or the FILE extra.
            if (intent.getAction().equals(action) && (url == null
                    || url.equals(intent.getStringExtra("com.example.athanmadina.extra.FROM_URI"))
                    || url.equals(intent.getStringExtra("com.example.athanmadina.extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    // waits for the first event with this action that names the url
    static Intent awaitEvent(List<Intent> events, String action, String url) throws Exception {
        await(action, () -> event(events, action, url) != null);
        // The second search returns the same intent that ended the wait, because events are only
        // ever added to the end of the list.
        return event(events, action, url);
    }

    // starts an IntentService with the intent and waits until it has handled it
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void run(Intent intent) throws Exception {
        // The service class is taken from the intent's component, so the intent must name one
        // explicitly, as `intent` in the tests does.
        Class type = Class.forName(intent.getComponent().getClassName());
        final ServiceController<? extends Service> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Waits until the service calls stopSelf, which for an IntentService follows the handling
        // of its last intent.
        await(type.getSimpleName(), () -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service can queue more broadcasts, so idling the looper once more
        // delivers them before the caller looks at its events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean runNextStartedService() throws Exception {
        // Robolectric records services the app starts but does not run them, and this takes the
        // oldest one not yet taken.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent != null) run(intent);
        return intent != null;
    }

    static void runStartedServices() throws Exception {
        // This also runs services that were started by the services run before them, until no
        // recorded start is left.
        while (runNextStartedService()) {
        }
    }
}
