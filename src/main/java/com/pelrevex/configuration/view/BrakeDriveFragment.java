/*
 * Screen for setting up a brake drive. It shows the live drive position and lets the user jog the
 * drive down or up. It stores two target positions and a braking speed, and it shows the drive
 * status and an overload counter. onCreateView wires the views and listeners, onResume requests
 * the stored values and starts a single-thread scheduler that runs currentPositionRequest, and
 * onPause stops that scheduler. onRead takes the replies, fills the fields and keeps the last
 * position and status codes that the Set and status buttons use later. The jog touch listeners
 * only flip volatile flags, and the scheduler thread reads those flags and sends the jog commands.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("FieldCanBeLocal")
public class BrakeDriveFragment extends SettingsFragment implements SettingsView {
	/**
	 * Two-letter protocol codes. statusCommand is both requested on its own and sent with a value
	 * by the status button.
	 */
	private final String currentPositionCommand = "BP";
	private final String currentPositionDownCommand = "B-";
	private final String currentPositionUpCommand = "B+";
	private final String testPositionCommand = "BT";
	private final String statusCommand = "B4";
	private final String overloadCounterCommand = "B5";
	private final String overloadCounterResetCommand = "B6";
	/**
	 * Milliseconds between the end of one scheduler run and the start of the next, because
	 * scheduleWithFixedDelay is used.
	 */
	private final long currentPositionRequestPeriod = 35;

	private TextView currentPosition;
	private Button currentPositionDown, currentPositionUp;
	private Button firstPosSet, firstPosTest, secondPosSet, secondPosTest, driveStatusUpdate;
	private TextView driveStatus;
	private TextView overloadCounter;
	private Button overloadCounterReset;
	private NumericValueData firstPosData, secondPosData, brakingSpeedData;
	/**
	 * The touch listeners write these on the UI thread and the scheduler thread reads them, which
	 * is why they are volatile.
	 */
	private volatile boolean currentPositionDownPressed, currentPositionUpPressed;
	/**
	 * Last parsed position and status codes. Each is null until a valid reply arrives or after an
	 * unparsable one, and the buttons that read them do nothing while null.
	 */
	private Integer currentPositionValue, driveStatusValue;
	private ContentLoadingProgressBar currentPositionProgress;
	private ScheduledExecutorService executorService;
	private Runnable currentPositionRequest;

	{
		//Periodic task for current position reading
		currentPositionRequest=new Runnable() {
			// Kept across runs. Only the single scheduler thread touches these fields.
			private boolean odd=false;
			private int cyclesCounter=0;

			@Override
			public void run() {
				// Every exception is caught here because scheduleWithFixedDelay suppresses all
				// later runs once a run throws, so one failed send would otherwise end position
				// polling.
				try {
					//Alternate between sending down/up commands and requesting the current position
					if (odd=!odd) {
						// Down wins if both flags are set. With neither flag set, the odd run
						// sends nothing, so a position request goes out only on every second run,
						// roughly every 70 ms or more.
						if (currentPositionDownPressed) connectionService.sendCommand(currentPositionDownCommand, (String) null);
						else if (currentPositionUpPressed) connectionService.sendCommand(currentPositionUpCommand, (String) null);
					} else connectionService.sendRequestIfNotBusy(currentPositionCommand);

					//Send drive status request every 13th call
					if (++cyclesCounter>=13) {
						// The counter resets on the 13th run, so a status request goes out about
						// every 13 × 35 = 455 ms plus run time.
						cyclesCounter=0;
						connectionService.sendRequestIfNotBusy(statusCommand);
					}
				} catch (Exception e) {
				}
			}
		};
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View result=inflater.inflate(R.layout.fragment_brake_drive, container, false);

		((TextView) result.findViewById(R.id.selectedDevice)).setText("Drives -> "+getString(R.string.config_brake_drive));

		initBottomBar(result);

		currentPositionDown=result.findViewById(R.id.currentPositionDown);
		// Both flags and the cached position are cleared whenever the view is rebuilt, so a flag
		// left over from an older view cannot keep the scheduler sending jog commands.
		currentPositionDownPressed=false;
		currentPositionUp=result.findViewById(R.id.currentPositionUp);
		currentPositionUpPressed=false;
		currentPosition=result.findViewById(R.id.currentPosition);
		currentPositionProgress=result.findViewById(R.id.currentPositionProgress);
		currentPositionProgress.setProgress(0);
		currentPositionValue=null;

		// First stored position on code B1, with bounds -1000 and 1000, the same bounds the live
		// position bar maps. It has no down/up buttons and is filled by firstPosSet from the live
		// reading.
		firstPosData=new NumericValueData(result.findViewById(R.id.firstPos),null,null,result.findViewById(R.id.firstPosProgress),"B1",getResources(),-1000,1000,1);
		firstPosSet=result.findViewById(R.id.firstPosSet);
		firstPosTest=result.findViewById(R.id.firstPosTest);

		secondPosData=new NumericValueData(result.findViewById(R.id.secondPos),null,null,result.findViewById(R.id.secondPosProgress),"B2",getResources(),-1000,1000,1);
		secondPosSet=result.findViewById(R.id.secondPosSet);
		secondPosTest=result.findViewById(R.id.secondPosTest);

		// Braking speed on code B8, with its own down/up buttons and bounds 1 to 9.
		brakingSpeedData=new NumericValueData(result.findViewById(R.id.brakingSpeed),result.findViewById(R.id.brakingSpeedDown),result.findViewById(R.id.brakingSpeedUp),result.findViewById(R.id.brakingSpeedProgress),"B8",getResources(),1,9,1);

		driveStatusUpdate=result.findViewById(R.id.driveStatusUpdate);
		// Stays disabled until onRead receives status 0 or 1.
		driveStatusUpdate.setEnabled(false);
		driveStatus=result.findViewById(R.id.driveStatus);
		driveStatusValue=null;
		driveStatusUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (driveStatusValue==null) return;
				// Sends the last received status code back with the status command.
				connectionService.sendCommand(statusCommand,driveStatusValue);
			}
		});

		overloadCounter=result.findViewById(R.id.overloadCounter);
		overloadCounterReset=result.findViewById(R.id.overloadCounterReset);

		secondPosSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (currentPositionValue==null) return;
				// Copies the last live reading into the second stored position. Does nothing
				// before a reading has been parsed.
				secondPosData.setValue(currentPositionValue);
			}
		});
		secondPosTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (secondPosData.value==null) return;
				// Sends the test-position command with the stored second position. Does nothing
				// while that value is null.
				connectionService.sendCommand(testPositionCommand,secondPosData.value);
			}
		});
		firstPosSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (currentPositionValue==null) return;
				firstPosData.setValue(currentPositionValue);
			}
		});
		firstPosTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (firstPosData.value==null) return;
				// Same as for the second position, using the first stored value.
				connectionService.sendCommand(testPositionCommand,firstPosData.value);
			}
		});

		overloadCounterReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Sends the reset code with no value. The counter field changes only when a later
				// B5 reply arrives.
				connectionService.sendCommand(overloadCounterResetCommand,(String) null);
			}
		});

		// Releasing anywhere on the content clears both jog flags and re-enables monitoring
		// requests.
		result.findViewById(R.id.brakeContent).setOnTouchListener(new View.OnTouchListener() {
			//When the user release mouse/finger on the entire content, we assume the movement is over (stopped)
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (MotionEvent.ACTION_UP==motionEvent.getAction()) {
					currentPositionDownPressed=false;
					currentPositionUpPressed=false;
					connectionService.setMonitoringStatusRequestEnabled(true);
				}
				// Returning false leaves the event to the normal handling of the views under the
				// finger.
				return false;
			}
		});
		currentPositionDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Periodic monitoring is paused while a jog button is held. CANCEL is handled as
				// well as UP, so a gesture taken away from the button still clears the flag.
				if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
					connectionService.setMonitoringStatusRequestEnabled(false);	//Stop periodic requests during down/up operations
					currentPositionDownPressed=true;
				} else if (MotionEvent.ACTION_UP==motionEvent.getAction() || MotionEvent.ACTION_CANCEL==motionEvent.getAction()) {
					currentPositionDownPressed=false;
					connectionService.setMonitoringStatusRequestEnabled(true);	//Enable periodic requests again
				}
				return false;
			}
		});
		currentPositionUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
					connectionService.setMonitoringStatusRequestEnabled(false);	//Stop periodic requests during down/up operations
					currentPositionUpPressed=true;
				} else if (MotionEvent.ACTION_UP==motionEvent.getAction() || MotionEvent.ACTION_CANCEL==motionEvent.getAction()) {
					currentPositionUpPressed=false;
					connectionService.setMonitoringStatusRequestEnabled(true);	//Enable periodic requests again
				}
				return false;
			}
		});

		return result;
	}

	@Override
	protected void runRefreshRequests() {
		// These are the same five reads as in onResume: both stored positions, status, braking
		// speed and overload counter.
		connectionService.sendRequest("B1");
		connectionService.sendRequest("B2");
		connectionService.sendRequest(statusCommand);
		connectionService.sendRequest("B8");
		connectionService.sendRequest(overloadCounterCommand);
	}

	/**
	 * Passes the three editable values to MainActivity. The cast means this fragment must be
	 * hosted by MainActivity.
	 */
	@Override
	protected void saveData() {
		((MainActivity) getActivity()).saveWithConfirmation(firstPosData,secondPosData,brakingSpeedData);
	}

	@Override
	protected CharSequence getHelpText() {
		return getText(R.string.config_brake_drive_help);
	}

	@Override
	public void onResume() {
		super.onResume();

		connectionService.sendRequest("B1");
		connectionService.sendRequest("B2");
		connectionService.sendRequest(statusCommand);
		connectionService.sendRequest("B8");
		connectionService.sendRequest(overloadCounterCommand);

		// A new executor is needed after a pause, because shutdownNow in onPause leaves the old
		// one unable to accept tasks.
		if (executorService==null || executorService.isShutdown()) executorService=Executors.newSingleThreadScheduledExecutor();
		// The first run starts at once, and each later run starts 35 ms after the previous one
		// finishes.
		executorService.scheduleWithFixedDelay(currentPositionRequest,0,currentPositionRequestPeriod,TimeUnit.MILLISECONDS);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Monitoring is re-enabled here in case the fragment is paused while a jog button is held
		// and no UP event arrives.
		connectionService.setMonitoringStatusRequestEnabled(true);
		executorService.shutdownNow();
	}

	@Override
	public boolean hasUnsavedValue() {
		return firstPosData.isValueUnsaved() || secondPosData.isValueUnsaved() || brakingSpeedData.isValueUnsaved();
	}

	@Override
	public void onRead(Message message) {
		if (currentPositionCommand.equals(message.command)) {
			// An empty or missing reply shows the placeholder but keeps the previous cached value
			// and bar position.
			if (message.value==null || message.value.length()==0) {
				currentPosition.setText(noValue);
				return;
			}

			try {
				currentPositionValue=Integer.parseInt(message.value);
			} catch (NumberFormatException e) {
				currentPositionValue=null;
				currentPositionProgress.setProgress(0);
				currentPosition.setText(noValue);
				return;
			}
			// Maps -1000..1000 onto 0..100 with integer division. For example, -1000 gives 0, 0
			// gives 50, and 250 gives 1250*100/2000 = 62. Readings outside that range give values
			// below 0 or above 100.
			currentPositionProgress.setProgress((currentPositionValue+1000)*100/2000);
			currentPosition.setText(message.value);
		} else if ("B1".equals(message.command)) {
			firstPosData.onMessageValueReceived(message.value,noValue);
		} else if ("B2".equals(message.command)) {
			secondPosData.onMessageValueReceived(message.value,noValue);
		} else if ("B8".equals(message.command)) {
			brakingSpeedData.onMessageValueReceived(message.value,noValue);
		} else if (overloadCounterCommand.equals(message.command)) {
			// Shown as raw text, without parsing.
			overloadCounter.setText(message.value);
		} else if (statusCommand.equals(message.command)) {
			try {
				// Integer.parseInt throws NumberFormatException for null as well as for
				// non-numeric text, so both cases end in the reset branch below.
				driveStatusValue=Integer.parseInt(message.value);
				// driveStatusValue takes the new value even for 2 or unknown codes. 2 disables the
				// button; unknown codes leave its label and enabled state unchanged.
				switch (driveStatusValue) {
					// Status 0 makes the button offer the stop action in red and labels the drive
					// as active.
					case 0:
						driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_red_light));
						driveStatusUpdate.setText(R.string.config_drive_status_stop);
						driveStatus.setText(R.string.config_drive_status_active);
						driveStatusUpdate.setEnabled(true);
						break;
					// Status 1 makes the button offer resume in green and labels the drive as
					// stopped.
					case 1:
						driveStatusUpdate.setTextColor(getResources().getColor(android.R.color.holo_green_light));
						driveStatusUpdate.setText(R.string.config_drive_status_resume);
						driveStatus.setText(R.string.config_drive_status_stop);
						driveStatusUpdate.setEnabled(true);
						break;
					case 2:
						// Status 2 disables the button and shows a warning dialog each time such a
						// reply arrives.
						driveStatusUpdate.setEnabled(false);
						WarningDialog.show(getActivity(),getText(R.string.config_drive_status_warning));
						break;
				}
			} catch (NumberFormatException e) {
				// Returns the button and label to the no-value state and clears the cached code,
				// so the button does nothing until a valid status arrives.
				driveStatusUpdate.setTextColor(getResources().getColor(R.color.colorAccentLight));
				driveStatusUpdate.setText(noValue);
				driveStatusUpdate.setEnabled(false);
				driveStatus.setText(noValue);
				driveStatusValue=null;
			}
		}
	}

}
