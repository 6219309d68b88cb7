/*
 * Extends the line assist screen with characteristic, blank space time and potentiometer switch
 * values, which are refreshed, read, counted as unsaved and saved alongside the base gain value.
 * While the switch is on, a single-thread scheduler polls the potentiometer position, sending each
 * request only if the connection is not busy, and onRead shows the replies. The center button
 * sends its command with no value. onPause shuts the scheduler down; the switch's change handler
 * builds a new one, and onResume reruns that handler when the switch is still checked.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.view.base.LineAssistBaseFragment;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LineAssistMcuFragment extends LineAssistBaseFragment {

    private NumericValueData characteristicData;
    private NumericValueData blankSpaceTimeData;

    private TextView potentiometerPosition;

    private BinaryValueData potentiometerEnabledData;

    /**
     * Polling command; onRead matches its replies and shows them only while the switch is checked.
     */
    private final String potentiometerPositionCommand = "PP";
    /**
     * Milliseconds before the first poll, and between the end of one poll and the start of the
     * next, because the poll uses scheduleWithFixedDelay.
     */
    private final long potentiometerPositionPeriod = 200;
    
    private final String potentiometerCenterPositionCommand = "CP";
    
    private Button centralSet;

    @Override
    protected int getLayout() {
        return R.layout.fragment_line_assist_mcu;
    }

    @Override
    protected View getGainProgressBar(View parent) {
        return parent.findViewById(R.id.gainProgress);
    }
    
    private ScheduledExecutorService executorService;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        characteristicData = new NumericValueData(view.findViewById(R.id.characteristic), view.findViewById(R.id.characteristicDown), 
        		view.findViewById(R.id.characteristicUp), view.findViewById(R.id.characteristicProgress), "CH", getResources(), 1, 6, 1);
        blankSpaceTimeData = new NumericValueData(view.findViewById(R.id.blankSpaceTime), view.findViewById(R.id.blankSpaceTimeDown), 
        		view.findViewById(R.id.blankSpaceTimeUp), view.findViewById(R.id.blankSpaceTimeProgress), "BS", getResources(), 0, 10000, 100);

        potentiometerPosition = view.findViewById(R.id.potentiometerPosition);

        centralSet = view.findViewById(R.id.centralSet);
        centralSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionService.sendCommand(potentiometerCenterPositionCommand, (String) null);
            }
        });
        
        final CompoundButton potentiometerEnabled = view.findViewById(R.id.potentiometer);
        // This runnable is the switch's change handler, kept as onCheckedChange, and it owns the
        // polling task and its handle; onResume reruns this same instance. centralSet is enabled
        // only while the switch is checked.
        potentiometerEnabledData = new BinaryValueData(potentiometerEnabled, null, "PC", getResources(), 0, 0, new Runnable() {
        	private Runnable requestPotentiometerPosition = new Runnable() {
				@Override
				public void run() {
					connectionService.sendRequestIfNotBusy(potentiometerPositionCommand);
				}
        	};
        	
        	// Handle of the polling task on the current executor; null means none is scheduled.
        	private ScheduledFuture<?> potentiometerPositionRequestHandle = null;
			@Override
			public void run() {
				centralSet.setEnabled(potentiometerEnabled.isChecked());
				if (potentiometerEnabled.isChecked()) {
					potentiometerPosition.setText(getString(R.string.live_view_no_value));
					
					// onPause shuts the executor down, and a shut-down executor rejects new tasks,
					// so a fresh one is created here. The old handle's task died with the old
					// executor.
					if (executorService == null || executorService.isShutdown()) {
						executorService = Executors.newSingleThreadScheduledExecutor();
						potentiometerPositionRequestHandle = null;
					}

	            	// Because this checks the handle, running the handler again while the switch
	            	// is already on, for example from onResume, does not schedule a second polling
	            	// task.
	            	if (potentiometerPositionRequestHandle == null || potentiometerPositionRequestHandle.isCancelled()) {
						potentiometerPositionRequestHandle = executorService.scheduleWithFixedDelay(requestPotentiometerPosition, potentiometerPositionPeriod, potentiometerPositionPeriod, TimeUnit.MILLISECONDS);
					}
				} else {
					if (potentiometerPositionRequestHandle != null) {
	            		// cancel(false) does not interrupt a request already being sent; get() on
	            		// the cancelled handle throws, and the catch swallows that.
	            		potentiometerPositionRequestHandle.cancel(false);
	            		try {
							potentiometerPositionRequestHandle.get();
						} catch (InterruptedException | ExecutionException | CancellationException e) {
							// ignore: the task may already be running a request
						}
	            		potentiometerPositionRequestHandle = null;
	            	}
					// Replaces any last shown position, so a stale value does not remain after
					// polling stops.
					potentiometerPosition.setText(getString(R.string.config_line_assist_potentiometer_not_activated));
				}
			}
		});
        potentiometerEnabledData.forcedCheckedListenerExecutionOnEachMessage = false;
        
        return view;
    }

    @Override
    public boolean hasUnsavedValue() {
        // Adds the three extra values to the base class check; any single unsaved value marks the
        // screen unsaved.
        return super.hasUnsavedValue() || characteristicData.isValueUnsaved() || blankSpaceTimeData.isValueUnsaved() || potentiometerEnabledData.isValueUnsaved();
    }

    @Override
    protected void runRefreshRequests() {
        super.runRefreshRequests();
        connectionService.sendRequest(potentiometerEnabledData.command);
        connectionService.sendRequest(characteristicData.command);
        connectionService.sendRequest(blankSpaceTimeData.command);
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_line_assist_help_mcu);
    }

    @Override
    protected void saveData() {
        ((MainActivity)getActivity()).saveWithConfirmation(gainData, characteristicData, blankSpaceTimeData, potentiometerEnabledData);
    }

    /**
     * Requests the same three values as runRefreshRequests, before the base class resumes, and
     * starts position polling again if the switch is still on.
     */
    public void onResume() {
        connectionService.sendRequest(potentiometerEnabledData.command);
        connectionService.sendRequest(characteristicData.command);
        connectionService.sendRequest(blankSpaceTimeData.command);
        super.onResume();
        // Restarts polling that onPause stopped; the handler finds the executor shut down and
        // builds a fresh one.
        if (potentiometerEnabledData.button.isChecked()) potentiometerEnabledData.onCheckedChange.run();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Stops position polling while paused. onResume, or checking the switch again, recreates
    	// the executor.
    	if (executorService != null && !executorService.isShutdown()) {
    		executorService.shutdownNow();
    	}
    }
    
    @Override
    public void onRead(Message message) {
        // super.onRead gets every message first; the branches below match the remaining commands
        // by string.
        super.onRead(message);
        if (characteristicData.command.equals(message.command)) {
            characteristicData.onMessageValueReceived(message.value, noValue);
        } else if (blankSpaceTimeData.command.equals(message.command)) {
            blankSpaceTimeData.onMessageValueReceived(message.value, noValue);
        } else if (potentiometerPositionCommand.equals(message.command)) {
        	// Position replies that arrive after the switch is turned off are dropped, so they
        	// cannot overwrite the not-activated text.
        	if (potentiometerEnabledData.button.isChecked()) {
        		potentiometerPosition.setText(message.value);
        	}
        } else if (potentiometerEnabledData.command.equals(message.command)) {
            potentiometerEnabledData.onMessageValueReceived(message.value, noValue);
        }
    }
}
