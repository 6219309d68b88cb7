/*
 * Base for Robolectric UI tests. Each test gets a fresh Host whose start returns the MainActivity.
 * The helpers drive that activity as a user would, then run Host for a while so the result is
 * visible before the next check. Lookups by id always go through the fragment in fragment_frame,
 * while taps by text search the latest showing dialog first and the content view otherwise.
 * runUntil turns a timed wait into an assertion whose message names what was awaited.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.stubs.DeviceStandIn;
import com.pelrevex.configuration.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, with the stand-in devices advertising, and stops it after each
 * test. The helpers act as a user: tap what the screen shows, pick drawer items, read dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    protected MainActivity activity;

    @Before
    public void startApp() {
        host = new Host();
        activity = host.start();
    }

    @After
    public void stopApp() {
        host.stop();
    }

    protected String title() {
        return String.valueOf(activity.getTitle());
    }

    protected static void runUntil(String what, BooleanSupplier condition, long ms) {
        // Fails with the given description when the condition does not hold within ms
        // milliseconds.
        assertTrue(what, Host.runUntil(condition, ms));
    }

    /** The fragment shown in the content frame. */
    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /** The texts the content frame shows. */
    protected String screenText() {
        return Host.texts(activity.findViewById(R.id.fragment_frame));
    }

    /** Taps what shows text, in the open dialog if there is one, else on the screen. */
    protected void tap(String text) {
        Dialog dialog = dialog();
        // A dialog on screen takes precedence, so screen text behind it cannot be tapped by
        // mistake.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.findViewById(android.R.id.content);
        assertTrue("nothing shows " + text, Host.tap(root, text));
        // Each action lets 100 ms run, so click handlers and posted work finish before the next
        // assertion.
        Host.run(100);
    }

    /** Taps a view of the current screen by its id. */
    protected void tap(int id) {
        View view = view(id);
        assertTrue("no view " + id, view != null && view.isShown());
        view.performClick();
        Host.run(100);
    }

    /** A view of the current screen by its id. */
    protected <T extends View> T view(int id) {
        // Needs a fragment in the frame with its view created; otherwise this throws a
        // NullPointerException.
        return screen().getView().findViewById(id);
    }

    /** The text a view of the current screen shows; for a group, its views' texts joined. */
    protected String text(int id) {
        View view = view(id);
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // The regex strips one trailing " |" from the joined texts.
        return Host.texts(view).replaceAll(" \\|$", "");
    }

    /** Whether a check box or switch of the current screen is checked. */
    protected boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    /** Touch events on a view of the current screen, as a finger gives them. */
    protected void touch(int id, int... actions) {
        for (int action : actions) {
            long now = SystemClock.uptimeMillis();
            // Down time and event time are both now, at point (1, 1) inside the view, with no meta
            // keys.
            view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        Host.run(100);
    }

    /** Presses and releases a button as a finger does (the step buttons act on touch, not on click). */
    protected void press(int id) {
        touch(id, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** Whether the busy overlay shows. */
    protected boolean overlayShown() {
        return activity.findViewById(R.id.progressBarOverlay).getVisibility() == View.VISIBLE;
    }

    /** The MCU stand-in's stored value of the command, as a number. */
    protected int stored(String command) {
        return Integer.parseInt(host.mcu.getText(command));
    }

    protected void menu(int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Host.run(100);
    }

    /** The dialog on screen, or null. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only one still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the dialog on screen ("" if none). */
    protected String dialogText() {
        Dialog dialog = dialog();
        if (dialog == null) return "";
        TextView info = dialog.findViewById(R.id.info);
        // A dialog with an info view reports just that text; any other dialog reports all its
        // texts.
        return info != null ? String.valueOf(info.getText()) : Host.texts(dialog.getWindow().getDecorView());
    }

    /** Taps the device in the list and waits until the title says connected. */
    protected void connect(DeviceStandIn device) {
        runUntil("listed", () -> screenText().contains(device.getName()), 10000);
        tap(device.getName());
        runUntil("connected", () -> title().equals(activity.getString(R.string.status_connected)), 10000);
    }

    /** Waits until the screen shows a fragment of the class. */
    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        // Also waits for getView, so callers can look up views straight away.
        runUntil(type.getSimpleName() + " shown", () -> type.isInstance(screen()) && screen().getView() != null, 5000);
        return type.cast(screen());
    }
}
