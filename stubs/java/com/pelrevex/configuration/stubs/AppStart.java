package com.pelrevex.configuration.stubs;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: MainActivity under Robolectric with the stand-ins from stubs/ (the
 * devices, the SFTP server, the media index). It prints what the screen shows, then follows the
 * steps given in -Dsteps, separated by ';': "tap:Text" taps a list entry or a button by its text
 * (in the dialog on screen, if one shows), "menu:Title" picks a drawer item, "back", "wait:ms".
 * Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        System.out.println("SFTP server folder: " + host.sftp.file("/"));
        MainActivity activity = host.start();
        Host.runUntil(() -> false, 1000);
        print(activity);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (step.startsWith("tap:")) {
                Dialog dialog = dialog();
                Host.tap(dialog != null ? dialog.getWindow().getDecorView() : activity.findViewById(android.R.id.content), arg);
            } else if (step.startsWith("menu:")) {
                Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equals(arg)) {
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    }
                }
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.startsWith("wait:")) {
                Host.run(Long.parseLong(arg));
            }
            Host.run(1500);
            print(activity);
        }
        host.stop();
    }

    private static void print(MainActivity activity) {
        System.out.println("Title: " + activity.getTitle());
        View frame = activity.findViewById(R.id.fragment_frame);
        System.out.println("Screen: " + Host.texts(frame));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? "" : " (disabled)")
                        .append(" | ");
            }
        }
        System.out.println("Menu: " + items);
        if (dialog() != null) System.out.println("Dialog: " + Host.texts(dialog().getWindow().getDecorView()));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
