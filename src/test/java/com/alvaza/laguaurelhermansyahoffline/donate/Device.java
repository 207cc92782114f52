/*
 * Runs shell-like commands against the app inside a Robolectric sandbox, and serves as a helper
 * for other tests. main runs only the run test through JUnitCore. run splits the am property and
 * either copies files or builds intents. start hands each intent to deliver, which keeps one
 * ServiceController per class name, and then calls settle, which drains loopers, background tasks
 * and pending startService requests until a round finds nothing to do. The BroadcastRecorder
 * shadow adds every local broadcast to the static list that tests inspect.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's part of the start, with Robolectric as the host, as `am startservice` and Android
 * would do it. The system property am holds commands separated by ";":
 * <pre>
 *   push LOCAL_FILE [NAME]       copies a file into the app's private files
 *   startservice -n CLASS [-a ACTION] [--es|--ez|--ei|--el KEY VALUE]...
 * </pre>
 * A leading "." stands for the app's package; an --ei value @type/name is that resource's id. Each
 * intent goes to its service; the services that a running one starts are started, IntentService
 * work, AsyncTasks and the main looper run until nothing is left, and every local broadcast that
 * the app sends is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    /**
     * Used to expand a leading "." in command words and to strip the package from printed
     * broadcast actions and extra keys.
     */
    static final String PACKAGE = "com.alvaza.laguaurelhermansyahoffline.donate";
    /** Every local broadcast the app sent, in order. */
    static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set only by run, so tests that drive Device directly record broadcasts without printing
     * them. It is static because the shadow class has no reference to a Device.
     */
    static boolean print;

    /**
     * Keyed by class name, so a second intent for a running service reaches the same instance
     * instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A single thread runs AsyncTasks one at a time, in the order they were submitted. This lets
     * settle wait for all of them by queueing an empty task behind them.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented before each delivery, so start ids begin at 1 and never repeat within one
     * Device.
     */
    private int startId;

    /**
     * A new device process: no broadcasts yet, and no LocalBroadcastManager left from an earlier
     * test in this sandbox with its receivers.
     */
    public Device() {
        broadcasts.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work goes to the background executor, where settle can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Device.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if run passed. Exiting also ends the executor's non-daemon
        // thread, which would otherwise keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        print = true;
        // An empty or missing property splits into one empty command, which the last branch skips.
        // For example, "push a.json ; startservice -n .X" gives two commands.
        for (String command : System.getProperty("am", "").trim().split("\\s*;\\s*")) {
            String[] words = command.split("\\s+");
            if (words[0].equals("push")) {
                // Without a NAME the file keeps its own name, so "push /tmp/list.json" stores
                // list.json.
                push(new File(words[1]), words.length > 2 ? words[2] : new File(words[1]).getName());
            } else if (words[0].equals("startservice")) {
                start(intent(words));
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException("unknown command: " + command);
            }
        }
    }

    void push(File local, String name) throws Exception {
        // getFileStreamPath points into the app's private files directory, the place openFileInput
        // reads from, and REPLACE_EXISTING lets a push overwrite an earlier one.
        Files.copy(local.toPath(), app.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("pushed " + local + " to " + app.getFileStreamPath(name));
    }

    private Intent intent(String[] words) {
        Intent intent = new Intent();
        for (int i = 1; i < words.length; i++) {
            String option = words[i];
            // Every option takes the next word as its value, and extra options take one more word
            // after that. A missing word throws ArrayIndexOutOfBoundsException. name() is applied
            // to component names, actions and extra keys alike.
            String value = name(words[++i]);
            if (option.equals("-n")) {
                intent.setComponent(new ComponentName(app, value));
            } else if (option.equals("-a")) {
                intent.setAction(value);
            } else if (option.equals("--es")) {
                intent.putExtra(value, words[++i]);
            } else if (option.equals("--ez")) {
                intent.putExtra(value, Boolean.parseBoolean(words[++i]));
            } else if (option.equals("--ei")) {
                String number = words[++i];
                // For "@array/track_titles", the leading "@" is dropped and getIdentifier resolves
                // "type/name" in PACKAGE. An unknown resource yields 0.
                intent.putExtra(value, number.startsWith("@")
                        ? app.getResources().getIdentifier(number.substring(1), null, PACKAGE)
                        : Integer.parseInt(number));
            } else if (option.equals("--el")) {
                intent.putExtra(value, Long.parseLong(words[++i]));
            } else {
                throw new IllegalArgumentException("unknown option: " + option);
            }
        }
        return intent;
    }

    private static String name(String word) {
        return word.startsWith(".") ? PACKAGE + word : word;
    }

    /**
     * Delivers the intent to its service, creating the service if it is not running, then runs
     * everything that follows. Returns the service.
     */
    <T extends Service> T start(Intent intent) throws Exception {
        T service = deliver(intent);
        settle();
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The service is created only once per class, with the first intent it receives. Later
            // intents go to the running instance until settle destroys it.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        // Flags are 0, and the start id differs on every delivery.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Runs the loopers and background tasks, starts the services that were asked for, and
     * destroys each IntentService that stopped itself, until a round finds nothing to do.
     */
    void settle() throws Exception {
        // A round that starts or destroys a service sets busy, because that may queue new work.
        // The loop ends only after a round in which nothing changed.
        boolean busy = true;
        while (busy) {
            busy = false;
            // Idles every looper, including service worker threads, so queued work such as
            // IntentService intents runs.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // The empty task is queued behind all pending AsyncTask work, and get() blocks until
            // the single thread reaches it.
            background.submit(() -> { }).get();
            // The main looper is idled again to run results that the background work posted back
            // to it.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Takes, one at a time, the intents the app passed to startService. Delivering them
            // can queue more work, hence busy.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                deliver(next);
                busy = true;
            }
            // The keys are copied because entries are removed during the loop. Once removed, a
            // later intent creates a new instance.
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    running.remove(name).destroy();
                    busy = true;
                }
            }
        }
    }

    /**
     * Records and, for the start, prints each local broadcast before LocalBroadcastManager
     * delivers it.
     */
    @Implements(value = LocalBroadcastManager.class, isInAndroidSdk = false)
    public static class BroadcastRecorder {
        @RealObject
        private LocalBroadcastManager realObject;

        @Implementation
        protected boolean sendBroadcast(Intent intent) {
            // Broadcasts may be sent from service or background threads, so additions to the list
            // are synchronized on it.
            synchronized (broadcasts) {
                broadcasts.add(intent);
            }
            if (print) {
                // The TreeMap sorts the extras by key, so the printed line has a stable order.
                Map<String, Object> extras = new TreeMap<>();
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        extras.put(key.replace(PACKAGE, ""), intent.getExtras().get(key));
                    }
                }
                System.out.println("broadcast " + intent.getAction().replace(PACKAGE, "") + " " + extras);
            }
            // The Direct reflector calls the real LocalBroadcastManager method, so registered
            // receivers still get the intent. Calling realObject.sendBroadcast would run this
            // shadow method again.
            return reflector(Sender.class, realObject).sendBroadcast(intent);
        }
    }

    @ForType(LocalBroadcastManager.class)
    interface Sender {
        @Direct
        boolean sendBroadcast(Intent intent);
    }
}
