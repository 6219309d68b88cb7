/*
 * Builds the line assist settings screen, which has one gain value bound to the "GN" command. The
 * gain is requested on each resume and when a refresh runs. onRead passes only "GN" replies to
 * gainData and ignores everything else. Subclasses can change the layout and supply a progress
 * view, and there is no status polling.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;

public abstract class LineAssistBaseFragment extends SettingsFragment implements SettingsView {
    protected NumericValueData gainData;

    /**
     * Subclasses can override this to inflate a different layout that holds the same gain view
     * IDs.
     */
    protected int getLayout(){
        return R.layout.fragment_line_assist_la;
    }

    /**
     * Returns null by default, so gainData gets no progress view unless a subclass returns one
     * from the inflated view.
     */
    protected View getGainProgressBar(View view){
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);

        TextView selectedDevice = view.findViewById(R.id.selectedDevice);
        selectedDevice.setText(getString(R.string.config_line_assist));

        initBottomBar(view);

        // The gain is bound to "GN" with the numeric arguments 1, 50 and 1, using whatever
        // progress view getGainProgressBar returned.
        gainData = new NumericValueData(
                view.findViewById(R.id.gain),
                view.findViewById(R.id.gainDown),
                view.findViewById(R.id.gainUp),
                getGainProgressBar(view),
                "GN",
                getResources(),
                1, 50,
                1);

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest("GN");
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_line_assist_help);
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.sendRequest("GN");
    }

    @Override
    public boolean hasUnsavedValue() {
        // The gain is the only value this screen checks for unsaved changes.
        return gainData.isValueUnsaved();
    }

    @Override
    public void onRead(Message message) {
        if ("GN".equals(message.command)) {
            gainData.onMessageValueReceived(message.value, noValue);
        }
    }
}
