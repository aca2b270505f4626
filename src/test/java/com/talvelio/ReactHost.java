/*
 * Runs native module methods inside a Robolectric test. run reads each line of the calls file into
 * a module name, a method name and String arguments and hands them to call. call finds the
 * @ReactMethod by reflection, fills in recording callbacks and drives the main looper until one of
 * them answers. The module map is built once per instance. Before every call, fix decides whether
 * the network provider is on and what position it then reports.
 */
package com.talvelio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.talvelio.ReactPackages.NativeModulesPackage;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part: makes the modules through NativeModulesPackage on Robolectric's
 * application and calls their @ReactMethod methods by name, as JS would. Run as
 * mvn test -Dtest=ReactHost -Dcalls=FILE [-Dfix=LAT,LONG]; each line of FILE is a JSON array of
 * module name, method name and the String arguments. Without a fix the location provider is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    /**
     * Built on first use by modules() and kept, so every call on this instance reaches the same
     * module objects and whatever state they hold.
     */
    private Map<String, NativeModule> modules;
    /** Delivered to the location provider after each call; null turns the provider off. */
    public Location fix;

    @Test
    public void run() throws Exception {
        String given = System.getProperty("fix");
        if (given != null) {
            // "41.01,28.97" splits into latitude 41.01 and longitude 28.97; a value without a
            // comma fails with ArrayIndexOutOfBoundsException.
            fix = location(Double.parseDouble(given.split(",")[0]), Double.parseDouble(given.split(",")[1]));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                JSONArray call = new JSONArray(line);
                // The first two entries name the module and the method, so
                // ["GetRepository","getData","/x"] yields the single argument "/x".
                Object[] args = new Object[call.length() - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = call.getString(i + 2);
                }
                call(call.getString(0), call.getString(1), args);
            }
        }
    }

    public static Location location(double latitude, double longitude) {
        // The network provider is the one call switches on or off and the one the
        // FusedLocationProviderClient in stubs listens on.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public Map<String, NativeModule> modules() {
        if (modules == null) {
            modules = new HashMap<>();
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
                // Keyed by getName(), so two modules with the same name would leave only the later
                // one.
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /**
     * Calls module.method with args followed by a callback for each Callback parameter, each of
     * which prints what it is invoked with, and waits for one of them. Returns "success: ..." or
     * "error: ...", or null when none was invoked within a minute.
     */
    public String call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules().get(module);
        // getMethods returns methods in no set order, so if two @ReactMethod overloads share the
        // name, either one may be invoked.
        for (Method candidate : target.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            // A one-element array lets the anonymous callback hand back its text. Locking it
            // covers a callback that runs on another thread while the loop below reads it.
            final String[] result = new String[1];
            Class<?>[] types = candidate.getParameterTypes();
            Object[] values = new Object[types.length];
            // given walks args and callbacks counts Callback parameters. For (String, Callback,
            // Callback) with args {"/x"}, the values become "/x", a success callback and an error
            // callback. Too few args throws ArrayIndexOutOfBoundsException, and surplus ones are
            // ignored.
            for (int i = 0, given = 0, callbacks = 0; i < types.length; i++) {
                if (types[i] != Callback.class) {
                    values[i] = args[given++];
                    continue;
                }
                final String kind = callbacks++ == 0 ? "success:" : "error:";
                values[i] = new Callback() {
                    @Override
                    public void invoke(Object... invoked) {
                        StringBuilder text = new StringBuilder(kind);
                        for (Object arg : invoked) {
                            text.append(' ').append(arg);
                        }
                        System.out.println(module + "." + method + " " + text);
                        synchronized (result) {
                            result[0] = text.toString();
                        }
                    }
                };
            }
            LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // Set before the invoke, so a module that checks the provider during the call sees the
            // intended state.
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, fix != null);
            candidate.invoke(target, values);
            // Delivered only after the invoke, once the method has had the chance to register its
            // listener.
            if (fix != null) {
                shadowOf(locations).simulateLocation(fix);
            }
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                // Every 10 ms for up to 60 seconds, runs what was posted to the main looper, such
                // as handler posts and location deliveries.
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (result) {
                    if (result[0] != null) {
                        return result[0];
                    }
                }
            }
            return null;
        }
        throw new NoSuchMethodException(module + "." + method);
    }
}
