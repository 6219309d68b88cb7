/*
 * Shows the supply voltage and five fuse states read from the MCU, and refreshes them by polling
 * while the screen is visible. onResume sends one round of requests at once, then a single-thread
 * scheduler repeats the "SV" and "FC" requests; onPause stops the scheduler. Replies arrive
 * through onRead, which fills the labels. One-shot layout listeners place the labels over the two
 * background images by scaling fixed offsets to the image's measured height. The threshold button
 * opens the minimum-voltage screen.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PowerManagementFragment extends SettingsFragment {

	private TextView supplyVoltage;
	private ImageButton voltageThreshold;
	private TextView fuseMain;
	private TextView fuseSteering;
	private TextView fuseBrake;
	private TextView fuseClutch;
	private TextView fuseStarterAccel;
	private ImageView fuseBackground;
	private ImageView supplyBackground;
	
	/**
	 * Built once in onCreate and handed to each new executor created in onResume.
	 */
	private Runnable requests;
	
	/**
	 * Delay in milliseconds between the end of one polling round and the start of the next,
	 * because scheduleWithFixedDelay is used.
	 */
	private final long requestsPeriod = 800;
	
	/**
	 * Each command is sent as a request and matched against the command of each reply in onRead.
	 */
	private final String supplyVoltageCommand = "SV";
	private final String fuseStatusCommand = "FC";
	
	private ScheduledExecutorService executorService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_power_management, container, false);

		TextView selectedDevice = (TextView)rootView.findViewById(R.id.selectedDevice);
        selectedDevice.setText("MCU -> " + getString(R.string.config_power_management));

		initBottomBar(rootView);

		supplyVoltage = (TextView)rootView.findViewById(R.id.supplyVoltage);
		voltageThreshold = (ImageButton)rootView.findViewById(R.id.voltageThreshold);
		fuseMain = (TextView)rootView.findViewById(R.id.fuseMain);
		fuseSteering = (TextView)rootView.findViewById(R.id.fuseSteering);
		fuseBrake = (TextView)rootView.findViewById(R.id.fuseBrake);
		fuseClutch = (TextView)rootView.findViewById(R.id.fuseClutch);
		fuseStarterAccel = (TextView)rootView.findViewById(R.id.fuseStarterAccel);
		fuseBackground = (ImageView)rootView.findViewById(R.id.fuseBackground);
		supplyBackground =(ImageView)rootView.findViewById(R.id.supplyBackground);

		// position the fuse labels relative to the scaled background image
		fuseBackground.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				double ratio = 1.0;
				// Images shorter than 1273 scale the offsets proportionally, and taller ones keep
				// them unscaled. For example, a height of 1000 gives a ratio of about 0.786, so
				// the main fuse centre sits at 90, and a label 40 tall gets a top margin of 70.
				if (fuseBackground.getMeasuredHeight() < 1273){
					ratio = (double)fuseBackground.getMeasuredHeight() / 1273;
				}
				((ViewGroup.MarginLayoutParams)fuseMain.getLayoutParams()).topMargin = (int)(ratio * 115) - (fuseMain.getMeasuredHeight() / 2);
				((ViewGroup.MarginLayoutParams)fuseSteering.getLayoutParams()).topMargin = (int)(ratio * 350) - (fuseSteering.getMeasuredHeight() / 2);
				((ViewGroup.MarginLayoutParams)fuseClutch.getLayoutParams()).topMargin = (int)(ratio * 582) - (fuseClutch.getMeasuredHeight() / 2);
				((ViewGroup.MarginLayoutParams)fuseBrake.getLayoutParams()).topMargin = (int)(ratio * 820) - (fuseBrake.getMeasuredHeight() / 2);
				((ViewGroup.MarginLayoutParams)fuseStarterAccel.getLayoutParams()).topMargin = (int)(ratio * 1056) - (fuseStarterAccel.getMeasuredHeight() / 2);
				// Removed after the first layout so the margins are computed once and not
				// re-applied on every later layout.
				fuseBackground.removeOnLayoutChangeListener(this);
			}
		});
		supplyBackground.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				double ratio = 1.0;
				// Same scaling against a height of 461; the threshold button copies the voltage
				// label's margin so both sit on one line.
				if (supplyBackground.getMeasuredHeight() < 461){
					ratio = (double)supplyBackground.getMeasuredHeight() / 461;
				}
				((ViewGroup.MarginLayoutParams)supplyVoltage.getLayoutParams()).topMargin = (int)(ratio * 196) - (supplyVoltage.getMeasuredHeight() / 2);
				((ViewGroup.MarginLayoutParams)voltageThreshold.getLayoutParams()).topMargin = ((ViewGroup.MarginLayoutParams)supplyVoltage.getLayoutParams()).topMargin;
				supplyBackground.removeOnLayoutChangeListener(this);
			}
		});

		voltageThreshold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                ((MainActivity)getActivity()).launchFragment(Views.POWER_MANAGEMENT_MINIMUM_VOLTAGE_THRESHOLD);
			}
		});

		return rootView;
	}

	/**
	 * Divides the pixel count by densityDpi/160. For example, 100 px on a 320 dpi screen gives 50.
	 */
	public int pixelsToDp(double pixels){
		return (int) Math.round(pixels / ((double)getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	protected void runRefreshRequests() {
		connectionService.sendRequest(supplyVoltageCommand);
		try {
			// Short pause so the two requests go out separately rather than back to back.
			Thread.sleep(40);
		} catch (InterruptedException ignored) {}
		connectionService.sendRequest(fuseStatusCommand);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requests = new Runnable() {
			@Override
			public void run() {
				runRefreshRequests();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends one round at once so values appear without waiting for the first scheduled run
		// after 800 ms.
		runRefreshRequests();
		
		// A shut-down executor cannot accept new tasks, so a fresh one is created after each
		// onPause.
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}
		executorService.scheduleWithFixedDelay(requests, requestsPeriod, requestsPeriod, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Interrupts any running round and cancels the periodic task, so no requests are sent
		// while paused.
		executorService.shutdownNow();
	}

	@Override
	protected CharSequence getHelpText() {
		return getText(R.string.config_power_management_help);
	}

	@Override
	protected void saveData() {
	}

	@Override
	public void onRead(Message message) {
		if (supplyVoltageCommand.equals(message.command)){
			// Missing, empty or non-numeric values show "- V".
			if (message.value == null || message.value.isEmpty()){
				supplyVoltage.setText("- V");
			}
			else{
				try{
					// The reply is in hundredths of a volt, so "1234" displays as "12.34 V".
					supplyVoltage.setText(String.format("%.2f V", Integer.parseInt(message.value.trim()) / 100.0));
				}
				catch (NumberFormatException nfex){
					supplyVoltage.setText("- V");
				}
			}
			fuseBackground.requestLayout();
		}
		else if (fuseStatusCommand.equals(message.command)){
			// An empty fuse reply resets all five labels to "-" in the neutral colour.
			if (message.valueBytes == null || message.valueBytes.length < 1){
				fuseMain.setText("-");
				fuseMain.setTextColor(getResources().getColor(R.color.colorAccentLight));
				fuseSteering.setText("-");
				fuseSteering.setTextColor(getResources().getColor(R.color.colorAccentLight));
				fuseBrake.setText("-");
				fuseBrake.setTextColor(getResources().getColor(R.color.colorAccentLight));
				fuseClutch.setText("-");
				fuseClutch.setTextColor(getResources().getColor(R.color.colorAccentLight));
				fuseStarterAccel.setText("-");
				fuseStarterAccel.setTextColor(getResources().getColor(R.color.colorAccentLight));
			}
			else{
				// Bits 0 to 4 of the first byte map to main, steering, brake, clutch and
				// starter/accel; a set bit shows the ok string. For example, 0x05 marks main and
				// brake ok and the other three blown.
				setFuseText(fuseMain, (message.valueBytes[0] & 0x01) != 0x00);
				setFuseText(fuseSteering, (message.valueBytes[0] & 0x02) != 0x00);
				setFuseText(fuseBrake, (message.valueBytes[0] & 0x04) != 0x00);
				setFuseText(fuseClutch, (message.valueBytes[0] & 0x08) != 0x00);
				setFuseText(fuseStarterAccel, (message.valueBytes[0] & 0x10) != 0x00);
			}
			fuseBackground.requestLayout();
		}
	}
	private int byteToUnsignedInt(byte x)
	{
		return x & 0xff;
	}

	/**
	 * Picks both the text and the colour from the same flag, so they always agree.
	 */
	private void setFuseText(TextView fuseText, boolean isOn){
		fuseText.setText(getString(isOn ? R.string.config_power_management_fuse_ok : R.string.config_power_management_fuse_blown));
		fuseText.setTextColor(getResources().getColor(isOn ? R.color.good : R.color.bad));
	}
}
