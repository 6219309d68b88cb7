/*
 * Shows and edits five numeric settings, each wrapped in a NumericValueData object that ties a
 * text view, two buttons, a progress view and a two-letter command together. The same command
 * strings are used to request values on refresh and resume, and to route replies in onRead to the
 * matching object. Saving goes through the activity's saveWithConfirmation, which receives the
 * enabled data and all five settings. hasUnsavedValue asks each object and the base enabled check.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.view.base.SafetyZoneBaseFragment;

public class SafetyZoneMcuFragment extends SafetyZoneBaseFragment {
    private NumericValueData alertWidthData;
    private NumericValueData alertRangeData;
    private NumericValueData stopWidthData;
    private NumericValueData stopRangeData;
    private NumericValueData obstacleSizeData;

    @Override
    protected int getLayout() {
        return R.layout.fragment_safety_zone_mcu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The command string given to each object must be the same one sent in the requests and
        // matched in onRead, or that setting's replies never reach it; the last three numbers are
        // 0, 400, 10 for widths, 0, 700, 10 for ranges and 1, 5, 1 for obstacle size.
        alertWidthData = new NumericValueData(view.findViewById(R.id.alertWidth),
            view.findViewById(R.id.alertWidthDown), view.findViewById(R.id.alertWidthUp),
            view.findViewById(R.id.alertWidthProgress), "AW", getResources(), 0, 400, 10);
        alertRangeData = new NumericValueData(view.findViewById(R.id.alertRange),
            view.findViewById(R.id.alertRangeDown), view.findViewById(R.id.alertRangeUp),
            view.findViewById(R.id.alertRangeProgress), "AR", getResources(), 0, 700, 10);
        stopWidthData = new NumericValueData(view.findViewById(R.id.stopWidth),
            view.findViewById(R.id.stopWidthDown), view.findViewById(R.id.stopWidthUp),
            view.findViewById(R.id.stopWidthProgress), "SW", getResources(), 0, 400, 10);
        stopRangeData = new NumericValueData(view.findViewById(R.id.stopRange),
            view.findViewById(R.id.stopRangeDown), view.findViewById(R.id.stopRangeUp),
            view.findViewById(R.id.stopRangeProgress), "SR", getResources(), 0, 700, 10);
        obstacleSizeData = new NumericValueData(view.findViewById(R.id.obstacleSize),
            view.findViewById(R.id.obstacleSizeDown), view.findViewById(R.id.obstacleSizeUp),
            view.findViewById(R.id.obstacleSizeProgress), "OS", getResources(), 1, 5, 1);

        return view;
    }

    @Override
    protected void runRefreshRequests() {
        super.runRefreshRequests();

        // The five requests are sent in the same order as the objects are built; replies go
        // through onRead.
        connectionService.sendRequest("AW");
        connectionService.sendRequest("AR");
        connectionService.sendRequest("SW");
        connectionService.sendRequest("SR");
        connectionService.sendRequest("OS");
    }

    @Override
    protected void saveData() {
        ((MainActivity) getActivity()).saveWithConfirmation(enabledData,
            alertWidthData, alertRangeData, stopWidthData, stopRangeData, obstacleSizeData);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume requests all five values again, so the objects get current readings after
        // the screen returns.
        connectionService.sendRequest("AW");
        connectionService.sendRequest("AR");
        connectionService.sendRequest("SW");
        connectionService.sendRequest("SR");
        connectionService.sendRequest("OS");
    }

    @Override
    public boolean hasUnsavedValue() {
        // Any single setting that differs, or a changed enabled state, makes the whole screen
        // count as unsaved.
        return alertWidthData.isValueUnsaved() || alertRangeData.isValueUnsaved() ||
            stopWidthData.isValueUnsaved() || stopRangeData.isValueUnsaved() ||
            obstacleSizeData.isValueUnsaved() || isEnableUnsaved();
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_safety_zone_mcu_help);
    }

    @Override
    protected int obstacleStatusIndex() {
        return 12;
    }

    @Override
    public void onRead(Message message) {
        // The base class gets the message first; a command that matches none of the five is then
        // ignored here.
        super.onRead(message);

        if ("AW".equals(message.command)) {
            // The object is handed the raw value together with the noValue text to show when the
            // value is missing or cannot be used.
            alertWidthData.onMessageValueReceived(message.value, noValue);
        } else if ("AR".equals(message.command)) {
            alertRangeData.onMessageValueReceived(message.value, noValue);
        } else if ("SW".equals(message.command)) {
            stopWidthData.onMessageValueReceived(message.value, noValue);
        } else if ("SR".equals(message.command)) {
            stopRangeData.onMessageValueReceived(message.value, noValue);
        } else if ("OS".equals(message.command)) {
            obstacleSizeData.onMessageValueReceived(message.value, noValue);
        }
    }
}
