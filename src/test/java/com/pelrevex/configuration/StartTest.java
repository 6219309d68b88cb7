/*
 * Checks the app's start state and that demo mode reaches every configuration sub-screen for both
 * device types. The first test reads the activity title and its colour span, the drawer's menu
 * items and its header. The second walks the demo list: it launches each child screen of the
 * chosen configuration menu with arguments, then returns to the devices list and reopens demo mode
 * before the next type.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.model.PelreVexDeviceType;
import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.Views;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void opensOnDevicesListDisconnected() {
        assertTrue(screen() instanceof BluetoothDevicesFragment);
        assertEquals(activity.getString(R.string.status_disconnected), title());
        // The title is a Spanned, and the span over its first character must carry the
        // disconnected colour; indexing color[0] assumes at least one span is there.
        ForegroundColorSpan[] color = ((Spanned) activity.getTitle()).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(activity.getColor(R.color.colorSendText), color[0].getForegroundColor());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // While disconnected only the demo mode entry may be enabled and every other item
        // disabled; the item's title is the assertion message, so a failure names the item.
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(menu.getItem(i).getTitle().toString(),
                    menu.getItem(i).getItemId() == R.id.nav_demo_mode, menu.getItem(i).isEnabled());
        }
        TextView version = nav.getHeaderView(0).findViewById(R.id.appVersion);
        assertEquals("Version: 1.115", version.getText().toString());
    }

    @Test
    public void demoModeOpensEveryScreen() {
        menu(R.id.nav_demo_mode);
        assertTrue(screenText().contains("LA demo"));
        // LA runs first, then MCU; each pass must end back on the devices list with demo mode open
        // again, or the next tap finds no entry.
        for (PelreVexDeviceType type : new PelreVexDeviceType[] {PelreVexDeviceType.LA, PelreVexDeviceType.MCU}) {
            tap(type == PelreVexDeviceType.LA ? "LA demo" : "MCU demo");
            Views menuView = type == PelreVexDeviceType.LA ? Views.CONFIGURATION_LA : Views.CONFIGURATION_MCU;
            runUntil("menu shown", () -> screen() == menuView.getFragment(), 5000);
            assertEquals(activity.getString(R.string.status_connected_demo), title());
            assertTrue(screenText().contains(type + " demo"));
            for (Views view : Views.values()) {
                // The negation covers the whole OR, so a screen is skipped unless it is a child of
                // the current type's configuration menu; an MCU child is never launched during the
                // LA pass, and root screens, the selector and the backup files list are never
                // launched.
                if (view.getParent() == null || view == Views.SELECTOR || view == Views.BACKUP_FILES_LIST
                        || !(view.isChild(Views.CONFIGURATION_MCU) && type == PelreVexDeviceType.MCU
                                || view.isChild(Views.CONFIGURATION_LA) && type == PelreVexDeviceType.LA)) continue;
                // What the parent screens hand to the screens that show one channel, module or output.
                Bundle arguments = new Bundle();
                // All three keys get 1 whatever the screen, so each screen finds the key it reads.
                for (String key : new String[] {"channel", "module", "output"}) arguments.putInt(key, 1);
                activity.launchFragment(view, arguments);
                Host.run(300);
                // The screen counts as shown only if its fragment is the current one and has a
                // created view.
                assertTrue(view + " shown", view.getFragment() == screen() && screen().getView() != null);
            }
            // Going back to the menu screen first means one back press leads to the devices list,
            // which the wait below checks.
            activity.launchFragment(menuView);
            Host.run(200);
            activity.onBackPressed();
            waitForScreen(BluetoothDevicesFragment.class);
            menu(R.id.nav_demo_mode);
        }
        assertNotNull(screen());
    }
}
