package com.pelrevex.configuration.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.Views;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric side of the stand-ins: it sets the stand-in devices going, starts the backup
 * SFTP server and registers the media index, grants what a user would grant, starts MainActivity
 * and runs its main thread in step with the real clock, since the stand-ins and the app's own
 * threads work in real time.
 */
public final class Host {

    public final DeviceStandIn mcu = new DeviceStandIn(
            "Stand-in " + BluetoothDevicesFragment.mcuDeviceNameIndicator.toUpperCase(), "00:11:22:33:44:01",
            "mcu.properties");
    public final DeviceStandIn la = new DeviceStandIn("Stand-in GOTRACKLA", "00:11:22:33:44:02", "la.properties");
    public final SftpServerStandIn sftp;
    public ActivityController<MainActivity> controller;

    /**
     * Devices advertising, SFTP server up, media index registered, permissions granted; the
     * activity is not started yet.
     */
    public Host() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mcu.advertise();
        la.advertise();
        Robolectric.buildContentProvider(MediaIndexStandIn.class).create(MediaStore.AUTHORITY);
        sftp = new SftpServerStandIn(application.getResources());
        if (!sftpUp(0)) System.err.println("SFTP server stand-in not started: its port is taken");
    }

    /**
     * Starts the SFTP server stand-in if it is down, trying for at most ms (another run on this
     * machine may hold its port for a while); true once it serves.
     */
    public boolean sftpUp(long ms) {
        return runUntil(() -> {
            try {
                if (!sftp.isRunning()) sftp.start();
            } catch (IOException ignored) {
            }
            return sftp.isRunning();
        }, ms);
    }

    public MainActivity start() {
        return start(null);
    }

    /** Starts MainActivity with the intent (null: as from the launcher), ending one already started. */
    public MainActivity start(Intent intent) {
        if (controller != null) controller.pause().stop().destroy();
        // Each start is a fresh app: the views' cached fragments of an earlier run are dropped.
        try {
            Field fragment = Views.class.getDeclaredField("fragment");
            fragment.setAccessible(true);
            for (Views view : Views.values()) fragment.set(view, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(200);
        return controller.get();
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        run(100);
        mcu.shutdown();
        la.shutdown();
        sftp.close();
    }

    /** Runs the main thread for about ms of real time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main thread until the condition holds, at most ms; true if it held. */
    public static boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    /** Taps the visible list entry or clickable view under view that shows text; true if found. */
    public static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    int position = list.getFirstVisiblePosition() + i;
                    return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                }
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isClickable()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The texts of the visible views under view, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
