/*
 * Drives a steering-wheel settings screen that edits three numeric parameters, runs encoder
 * calibration and lets the user steer the wheel live with a slider. Each numeric parameter is
 * bound to a NumericValueData under a two-letter code. That code is requested on resume and on
 * refresh, replies come back through onRead, and the three objects are handed together to the
 * activity for saving. While the slider is held, a single-thread scheduler repeatedly sends its
 * centred position, bracketed by a drive-enable and a drive-disable command. The scheduler is
 * created in onResume and shut down in onPause, so touch handling relies on onResume having run.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SteeringWheelFragment extends SettingsFragment implements SettingsView {

  private final String encoderCalibrationStartCommand = "CL";

  private final String encoderCalibrationStopCommand = "CR";

  private final String encoderCalibrationCountCommand = "CC";

  private final String manualSteeringCommand = "WA";

  private final String steeringDriveCommand = "NK";

  /**
   * Delay in milliseconds before the first manual steering send, and between the end of one send
   * and the start of the next.
   */
  private final long manualSteeringPeriod = 100;

  private final String nullValue = null;

  private NumericValueData torqueOverloadLimitData;

  private NumericValueData driveTorqueLevelData;

  private NumericValueData driveSpeedData;

  private Button encoderCalibration;

  private TextView encoderCalibrationCount;

  private SeekBar manualSteering;

  private TextView manualSteeringValue;

  /**
   * Recreated in onResume whenever it is missing or shut down, and shut down in onPause, so
   * steering sends stop when the screen leaves the foreground.
   */
  private ScheduledExecutorService executorService;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_steering_wheel, container, false);

    ((TextView) view.findViewById(R.id.selectedDevice)).setText(getString(R.string.config_steering_wheel));
    initBottomBar(view);

    encoderCalibration = view.findViewById(R.id.encoderCalibration);
    encoderCalibration.setText(R.string.config_steering_wheel_encoder_calibration_start);

    encoderCalibrationCount = view.findViewById(R.id.encoderCalibrationCount);
    // Resolves the shared placeholder text once and reuses it afterwards; it is shown until a
    // calibration count arrives and again whenever a count reply is empty.
    if (noValue == null) {
      noValue = getString(R.string.live_view_no_value);
    }
    encoderCalibrationCount.setText(noValue);

    // The two-letter codes passed here must match those requested in runRefreshRequests and
    // onResume and those matched in onRead, or replies never reach these fields.
    torqueOverloadLimitData = new NumericValueData(view.findViewById(R.id.torqueOverloadLimit), view.findViewById(R.id.torqueOverloadLimitDown), view.findViewById(R.id.torqueOverloadLimitUp), view.findViewById(R.id.torqueOverloadLimitProgress), "MP", getResources(), 0, 30, 1);
    driveTorqueLevelData = new NumericValueData(view.findViewById(R.id.driveTorqueLevel), view.findViewById(R.id.driveTorqueLevelDown), view.findViewById(R.id.driveTorqueLevelUp), view.findViewById(R.id.driveTorqueLevelProgress), "PA", getResources(), 0, 100, 1);
    driveSpeedData = new NumericValueData(view.findViewById(R.id.driveSpeed), view.findViewById(R.id.driveSpeedDown), view.findViewById(R.id.driveSpeedUp), view.findViewById(R.id.driveSpeedProgress), "PS", getResources(), 0, 20, 1);
    
    manualSteering = view.findViewById(R.id.manualSteering);
    // A range of 0 to 2000 centred at 1000 lets the value shown and sent be progress minus 1000,
    // spanning -1000 to 1000; progress 1250, for example, gives 250.
    manualSteering.setMax(2000);
    manualSteering.setProgress(1000);

    manualSteeringValue = view.findViewById(R.id.manualSteeringValue);
    manualSteeringValue.setText(""+(manualSteering.getProgress()-1000));
    
    final Runnable manualSteeringValueRunnable = new Runnable() {
        @Override
        public void run() {
    	  manualSteeringValue.setText(""+(manualSteering.getProgress()-1000));
        }
    };

    manualSteering.setOnTouchListener(new View.OnTouchListener() {
        private ScheduledFuture<?> sendManualSteeringHandle = null;
        private Runnable sendManualSteering = new Runnable() {
            @Override
            public void run() {
            	// Runs on the scheduler thread, so the label is updated through runOnUiThread
            	// rather than directly.
            	connectionService.sendCommand(manualSteeringCommand, manualSteering.getProgress()-1000);
                getActivity().runOnUiThread(manualSteeringValueRunnable);
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Enables the drive before any position is sent; the first send follows after
                    // one period.
                    connectionService.sendEnableCommand(steeringDriveCommand);
                   	sendManualSteeringHandle = executorService.scheduleWithFixedDelay(sendManualSteering, manualSteeringPeriod, manualSteeringPeriod, TimeUnit.MILLISECONDS);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (sendManualSteeringHandle != null) {
                    	// Passing false lets a send already in progress finish; get() on the
                    	// cancelled future then throws CancellationException, which is swallowed
                    	// together with the other failures.
                    	sendManualSteeringHandle.cancel(false);
                    	try {
                    		sendManualSteeringHandle.get();
                    	} catch (InterruptedException | ExecutionException | CancellationException e) {
                    		//Ignore
                		}
                    	sendManualSteeringHandle = null;
                    }
                    // Disables the drive even when no schedule was active, then shows the position
                    // where the finger was lifted.
                    connectionService.sendDisableCommand(steeringDriveCommand);
                    manualSteeringValue.setText(""+(manualSteering.getProgress()-1000));
                    break;
            }
            // Returning false leaves the event unconsumed, so the SeekBar still moves its thumb.
            return false;
        }
    });
    
    encoderCalibration.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Calibration state is held only in the button text: the start label means idle, so
        	  // this click starts calibration and switches the label to stop.
        	  if (encoderCalibration.getText().equals(getString(R.string.config_steering_wheel_encoder_calibration_start))) {
        		  encoderCalibration.setText(R.string.config_steering_wheel_encoder_calibration_stop);
        		  connectionService.sendCommand(encoderCalibrationStartCommand, nullValue);
        	  } else {
        		  encoderCalibration.setText(R.string.config_steering_wheel_encoder_calibration_start);
        		  // Stopping calibration is followed by a count request, and onRead shows the
        		  // reply.
        		  connectionService.sendCommand(encoderCalibrationStopCommand, nullValue);
        		  connectionService.sendRequest(encoderCalibrationCountCommand);
        	  }
          }
      });

    return view;
  }

  protected void runRefreshRequests() {
    connectionService.sendRequest("MP");
    connectionService.sendRequest("PA");
    connectionService.sendRequest("PS");
  }

  protected void saveData() { 
    ((MainActivity)getActivity()).saveWithConfirmation(torqueOverloadLimitData, driveTorqueLevelData, driveSpeedData);
  }

  protected CharSequence getHelpText() {
	  return getText(R.string.config_steering_wheel_help);
  }

  @Override
  public void onResume() {
    super.onResume();

    connectionService.sendRequest("MP");
    connectionService.sendRequest("PA");
    connectionService.sendRequest("PS");
    // Unlike runRefreshRequests, resuming also asks for the calibration count.
    connectionService.sendRequest(encoderCalibrationCountCommand);

    if (executorService == null || executorService.isShutdown()) {
    	executorService = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    }
  }

  @Override
  public void onPause() {
	super.onPause();

	executorService.shutdownNow();
  }

  @Override
  public boolean hasUnsavedValue() {
    return torqueOverloadLimitData.isValueUnsaved() || driveTorqueLevelData.isValueUnsaved() || driveSpeedData.isValueUnsaved();
  }

  @Override
  public void onRead(Message message) {
	if (encoderCalibrationCountCommand.equals(message.command)) {
		// A null or empty count shows the placeholder instead of blank text.
		if (message.value == null || message.value.length() == 0) {
			encoderCalibrationCount.setText(noValue);
		} else {
  			encoderCalibrationCount.setText(message.value);
		}
	} else if ("MP".equals(message.command)) {
      torqueOverloadLimitData.onMessageValueReceived(message.value, noValue);
    } else if ("PA".equals(message.command)) {
	  driveTorqueLevelData.onMessageValueReceived(message.value, noValue);
    } else if ("PS".equals(message.command)) {
	  driveSpeedData.onMessageValueReceived(message.value, noValue);
	}
  }
}
