package com.norlelor.mycurrency;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;

import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyProvider;
import com.norlelor.mycurrencylite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start: installs the manifest's providers as Android
 * would, runs the stand-in servers (stubs/server) in their own process, and starts activities.
 */
public final class AppHost {

    /**
     * One server process is shared by every test in this JVM.
     */
    private static Process servers;

    private AppHost() {
    }

    public static void installProviders() {
        // each test is a new process: the libraries' process-wide singletons start afresh
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        WorkManagerImpl.setDelegate(null);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        // These values match a fresh process owner: no started or resumed activity, with pause and
        // stop already sent.
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry(process));
        // the application registered with the old registry in its onCreate; it joins the new one
        process.getLifecycle().addObserver((LifecycleObserver) RuntimeEnvironment.getApplication());
        // The authorities have to match the manifest's, or resolver calls find no provider.
        Robolectric.setupContentProvider(CurrencyProvider.class, "com.norlelor.mycurrencylite");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.norlelor.mycurrencylite.lifecycle-process");
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.norlelor.mycurrencylite.androidx-startup");
    }

    /** Starts the stand-in servers on port 443 unless they run already. */
    public static synchronized void startServers() throws Exception {
        // Reuses a live process, so only the first test pays the start-up cost.
        if (servers != null && servers.isAlive()) {
            return;
        }
        File target = new File("target");
        // Runs on the same Java installation as the tests, from the compiled test classes.
        servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", new File(target, "test-classes").getPath(), "StandInServers",
                new File(target, "standin.p12").getPath(), "standin", "stubs/data", "443")
                .redirectErrorStream(true).start();
        // Error output is merged in, so a start-up failure's first line ends up in the exception
        // message.
        BufferedReader out = new BufferedReader(new InputStreamReader(servers.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server process prints its first line.
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in servers ready")) {
            throw new IllegalStateException("stand-in servers did not start: " + line);
        }
        // Keeps the child process from outliving the test JVM. stopServers does nothing if the
        // process is already gone.
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopServers));
    }

    public static synchronized void stopServers() {
        if (servers != null) {
            servers.destroy();
            try {
                servers.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared.
                Thread.currentThread().interrupt();
            }
            servers = null;
        }
    }

    /** The codes of the currencies that match the selection, in code order. */
    public static List<String> currencyCodes(String selection) {
        List<String> codes = new ArrayList<>();
        // A null selection lists every currency. The sort column gives code order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CurrencyEntry.CONTENT_URI,
                new String[]{"code"}, selection, null, "code")) {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        }
        return codes;
    }

    /** The stored rate of a currency. */
    public static double rate(String code) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CurrencyEntry.buildCurrencyWithRateUri(), new String[]{"rate"}, "code = ?", new String[]{code}, null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /** The converter's rows as shown: code and converted amount. */
    public static List<String> converterRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView code = list.getChildAt(i).findViewById(R.id.converter_row_code);
            // Children without a code view are skipped.
            if (code != null) {
                rows.add(code.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.converter_row_rate)).getText());
            }
        }
        return rows;
    }

    /** Runs the body with the API host pointed at a loopback address where nothing listens. */
    public static void withServerDown(Runnable body) {
        String host = System.getProperty("api-host.example");
        // A loopback address with no listener refuses connections at once instead of timing out.
        System.setProperty("api-host.example", "127.0.0.2");
        try {
            body.run();
        } finally {
            System.setProperty("api-host.example", host);
        }
    }

    /** Runs the main looper until the condition holds, while background work (loaders, services) goes on. */
    public static void idleUntil(BooleanSupplier condition) {
        // Twenty-second deadline. Between checks the loop sleeps 20 ms so background threads can
        // post their results.
        long end = System.currentTimeMillis() + 20000;
        // Runs already queued main-thread work before the first check.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Starts the IntentService as Android would for the intent, and returns the first local
     * broadcast with the given action that follows.
     */
    public static Intent runService(Class<? extends IntentService> service, Intent intent, String resultAction) {
        // A one-element array, so the anonymous receiver can store the result.
        Intent[] result = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // Later broadcasts with the same action are ignored.
                if (result[0] == null) {
                    result[0] = received;
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(resultAction));
        try {
            // startId 1 and no flags, as for a first start. The work runs on the service's own
            // thread, so the result arrives later.
            Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
            idleUntil(() -> result[0] != null);
        } finally {
            // Unregisters even when the wait times out.
            broadcasts.unregisterReceiver(receiver);
        }
        return result[0];
    }

    /** The next service that the app started of the given class, skipping others. */
    public static Intent startedService(Class<?> service) {
        Intent started;
        do {
            // Each call consumes the queue entry, so skipped services are gone for later calls.
            // Returns null once none are left.
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !service.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Launches the manifest's launcher activity and follows it to the activity it starts. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> expected) {
        // a person uses the app by touch
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norlelor.mycurrencylite");
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcherClass(launch), launch).setup();
        // the launcher may show an app-start ad before it goes on
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that was found.
        idleUntil(() -> (next[0] = Shadows.shadowOf(splash.get()).getNextStartedActivity()) != null);
        // the finished launcher activity leaves once the next one is shown, as on a device
        splash.pause();
        ActivityController<T> started = Robolectric.buildActivity(expected, next[0]).setup();
        splash.stop().destroy();
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
