/*
 * Gives settings screens one wiring routine for their bottom bar. Three buttons go to hooks the
 * subclass supplies (saveData, runRefreshRequests and getHelpText), and the fourth toggles the
 * activity's virtual controller. The save button and virtual controller view stay in fields so
 * subclasses can change them after wiring.
 */
package com.pelrevex.configuration.view.base;

import android.view.View;
import android.widget.Button;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.view.InfoDialog;

/**
 * A settings screen with the shared bottom bar (settings_bottom_bar): help, refresh, virtual
 * controller and save. Subclasses call initBottomBar right after inflating their root view, and
 * run their own refresh in onResume.
 */
public abstract class SettingsFragment extends FragmentWithConnectionService {
    protected Button save;
    protected View virtualController;

    /**
     * Wires the bottom bar buttons found under root. A missing button is skipped.
     */
    protected void initBottomBar(View root) {
        save = root.findViewById(R.id.save);
        if (save != null) {
            // The lambdas call the hooks at click time, so they act on the subclass's state then,
            // not its state during wiring.
            save.setOnClickListener(v -> saveData());
        }

        View refresh = root.findViewById(R.id.refresh);
        if (refresh != null) {
            refresh.setOnClickListener(v -> runRefreshRequests());
        }

        View help = root.findViewById(R.id.help);
        if (help != null) {
            help.setOnClickListener(v -> {
                // A null help text makes the help button do nothing.
                CharSequence text = getHelpText();
                if (text != null) {
                    InfoDialog.show(getActivity(), text, true);
                }
            });
        }

        virtualController = root.findViewById(R.id.virtualController);
        if (virtualController != null) {
            virtualController.setOnClickListener(
                v -> ((MainActivity) getActivity()).showOrHideVirtualControllerAtBottom());
        }
    }

    protected abstract void saveData();

    protected abstract void runRefreshRequests();

    /**
     * Null suppresses the help dialog.
     */
    protected abstract CharSequence getHelpText();
}
