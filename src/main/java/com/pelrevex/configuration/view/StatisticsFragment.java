/*
 * Displays the device's working time. It is requested once with "WT" on each resume and shown in
 * hours with one decimal when onRead receives the reply. The title and help text come from
 * overridable methods, so a subclass can change the heading, or return null help so that the help
 * button does nothing.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

public class StatisticsFragment extends FragmentWithConnectionService {
    private ImageButton help;
    private final String workingTimeCommand = "WT";
    private TextView workingTime;

    protected String getTitle() {
        return getString(R.string.config_statistics);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        ((TextView) view.findViewById(R.id.selectedDevice)).setText(getTitle());
        workingTime = view.findViewById(R.id.workingTime);
        help = view.findViewById(R.id.help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null help resource means no dialog opens; a subclass uses this to turn help
                // off.
                if (getHelpText() == null) {
                    return;
                }

                InfoDialog.show(getActivity(), getText(getHelpText()), true);
            }
        });

        return view;
    }

    protected Integer getHelpText() {
        return R.string.config_statistics_help;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requested only on resume, so the value is not refreshed while the screen stays visible.
        connectionService.sendRequest(workingTimeCommand);
    }

    @Override
    public void onRead(Message m) {
        if (workingTimeCommand.equals(m.command)) {
            // A null or empty reply shows the noValue text without any parsing.
            if (m.value == null || m.value.length() == 0) {
                workingTime.setText(noValue);
            } else {
                try {
                    // The reply is an integer count of tenths of an hour: "125" becomes 12.5 and
                    // is shown as "12.5h". A decimal, non-numeric or out-of-int-range reply throws
                    // and falls back to noValue.
                    double v = Integer.parseInt(m.value) / 10.0;
                    // Uses the default locale, so the decimal separator follows the device
                    // settings.
                    workingTime.setText(String.format("%.1fh", v));
                } catch (NumberFormatException e) {
                    workingTime.setText(noValue);
                }
            }
        }
    }
}
