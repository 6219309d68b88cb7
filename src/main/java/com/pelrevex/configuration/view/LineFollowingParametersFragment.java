/*
 * Edits four line following parameters: axles distance, la distance, left turn and right turn.
 * Each is bound to its own command, refreshed on every resume, counted for unsaved state and saved
 * through the activity's saveWithConfirmation. Two buttons copy the device's present turn value
 * into the left or right field. A click records the chosen side and sends the ZK request, and
 * onRead applies the numeric reply to that side. Each button stays disabled until its side's value
 * has been received once.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

public class LineFollowingParametersFragment extends SettingsFragment implements SettingsView {

    private final String presentTurnCommand = "ZK";

    private NumericValueData axlesDistanceData;
    private NumericValueData laDistanceData;
    private NumericValueData leftTurnData;
    private NumericValueData rightTurnData;
    
    private ImageButton presentTurnAsLeft;
    private ImageButton presentTurnAsRight;

    /**
     * Side awaiting a present-turn reply: true for left, false for right, null for none. A ZK
     * reply arriving while this is null is ignored.
     */
    private Boolean requestedLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lf_parameters, container, false);
        ((TextView)view.findViewById(R.id.selectedDevice)).setText(getString(R.string.config_lf_parameters));
    	
        initBottomBar(view);

        axlesDistanceData = new NumericValueData(view.findViewById(R.id.axlesDistance), view.findViewById(R.id.axlesDistanceDown), 
        		view.findViewById(R.id.axlesDistanceUp), null, "ZD", getResources(), 100, 500, 1);
        laDistanceData = new NumericValueData(view.findViewById(R.id.laDistance), view.findViewById(R.id.laDistanceDown), 
        		view.findViewById(R.id.laDistanceUp), null, "ZA", getResources(), 100, 1000, 1);
        leftTurnData = new NumericValueData(view.findViewById(R.id.leftTurn), view.findViewById(R.id.leftTurnDown), 
        		view.findViewById(R.id.leftTurnUp), null, "ZL", getResources(), -1000, 1000, 1);
        rightTurnData = new NumericValueData(view.findViewById(R.id.rightTurn), view.findViewById(R.id.rightTurnDown), 
        		view.findViewById(R.id.rightTurnUp), null, "ZR", getResources(), -1000, 1000, 1);

        presentTurnAsLeft =  view.findViewById(R.id.presentTurnAsLeft); 
        // Enabled only in onRead, once the left turn value has arrived.
        presentTurnAsLeft.setEnabled(false);
        presentTurnAsRight =  view.findViewById(R.id.presentTurnAsRight); 
        presentTurnAsRight.setEnabled(false);
        
        this.requestedLeft = null;
        this.presentTurnAsLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A second click before the reply only overwrites the side, so the single reply
            	// goes to the side clicked last.
            	requestedLeft = true;
                connectionService.sendRequest(presentTurnCommand);
            }
        });
        this.presentTurnAsRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	requestedLeft = false;
                connectionService.sendRequest(presentTurnCommand);
            }
        });
        
        return view;
    }

    @Override
    public boolean hasUnsavedValue() {
        // Only the four parameter fields count; a pending present-turn request does not.
        return axlesDistanceData.isValueUnsaved() || laDistanceData.isValueUnsaved() || leftTurnData.isValueUnsaved() || rightTurnData.isValueUnsaved();
    }

    @Override
    protected void runRefreshRequests() {
        connectionService.sendRequest(axlesDistanceData.command);
        connectionService.sendRequest(laDistanceData.command);
        connectionService.sendRequest(leftTurnData.command);
        connectionService.sendRequest(rightTurnData.command);
    }

    @Override
    protected CharSequence getHelpText() {
        // No help text is given for this screen.
        return null;
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(axlesDistanceData, laDistanceData, leftTurnData, rightTurnData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // All four parameters are requested again on each resume.
        runRefreshRequests();
    }
    
    @Override
    public void onRead(Message message) {
        super.onRead(message);
        if (axlesDistanceData.command.equals(message.command)) {
        	axlesDistanceData.onMessageValueReceived(message.value, noValue);
        } else if (laDistanceData.command.equals(message.command)) {
        	laDistanceData.onMessageValueReceived(message.value, noValue);
        } else if (leftTurnData.command.equals(message.command)) {
        	leftTurnData.onMessageValueReceived(message.value, noValue);
        	presentTurnAsLeft.setEnabled(true);
        } else if (rightTurnData.command.equals(message.command)) {
        	rightTurnData.onMessageValueReceived(message.value, noValue);
        	presentTurnAsRight.setEnabled(true);
        } else if (presentTurnCommand.equals(message.command)) {
        	if (requestedLeft == null) {
        		return;
        	}
        	try {
        		if (requestedLeft) {
        			// For example, the reply "-250" sets left turn to -250. A null or non-numeric
        			// reply makes parseInt throw, and the field is left unchanged.
        			leftTurnData.setValue(Integer.parseInt(message.value));
        		} else {
        			rightTurnData.setValue(Integer.parseInt(message.value));
        		}
			} catch (NumberFormatException e) { }
        	// Cleared even after a failed parse, so a later unrequested ZK reply is not applied.
        	requestedLeft = null;
        }
    }
}
