package com.quaritec.djbulanbintang.adasayangtiktok;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would: each started service gets its intent, background
 * work runs on its own threads, and local broadcasts are delivered on the main looper.
 */
final class Harness {

    /** Services a test holds itself get their started intents instead of a new instance. */
    static final Map<String, Service> held = new HashMap<>();

    private Harness() {
    }

    /** A new test starts with a fresh LocalBroadcastManager, free of earlier tests' receivers. */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        held.clear();
    }

    static List<Intent> record(String... actions) {
        List<Intent> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static Intent find(List<Intent> got, String action) {
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static Intent await(List<Intent> got, String action) {
        await(() -> find(got, action) != null);
        return find(got, action);
    }

    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = held.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
