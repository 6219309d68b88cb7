/*
 * Shows live line following data. While the fragment is resumed, a single-thread scheduler sends
 * three requests 50 ms apart, each skipped if the connection is busy, with 150 ms between rounds,
 * and onRead writes each reply into its text view. The first reply carries four 32-bit integers
 * read at fixed offsets: direction is divided by 10 and shown with one decimal and a degree sign,
 * distance gets a line break and "cm", and the two angles are shown plain. The other two replies
 * are shown as text. onPause shuts the scheduler down, and onResume creates a fresh one.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LineFollowingAlgorithmFragment extends FragmentWithConnectionService {

    private final String algorithmDataCommand = "LX";
    private final String potentiometerOffsetCommand = "LG";
    private final String lastCommandTimeCommand = "LT";
    
    private TextView direction;
    private TextView distance;
    private TextView generatedAngle;
    private TextView actualAngle;
    private TextView potentiometerOffset;
    private TextView lastCommandTime;

    private ScheduledExecutorService executorService;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lf_algorithm, container, false);
        ((TextView)view.findViewById(R.id.selectedDevice)).setText(getString(R.string.config_lf_algorithm));
        
        this.direction = view.findViewById(R.id.direction);
        this.distance = view.findViewById(R.id.distance);
        this.generatedAngle = view.findViewById(R.id.generatedAngle);
        this.actualAngle = view.findViewById(R.id.actualAngle);
        this.potentiometerOffset = view.findViewById(R.id.potentiometerOffset);
        this.lastCommandTime = view.findViewById(R.id.lastCommandTime);

        return view;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// A shut-down executor rejects new tasks, so a new one is made after each onPause.
    	if (executorService == null || executorService.isShutdown()) {
    		executorService = Executors.newSingleThreadScheduledExecutor();
    	}
    	// One round sleeps about 100 ms between its sends, and the next round starts 150 ms after
    	// it ends. If shutdownNow interrupts a sleep, that sleep ends early and the remaining
    	// sends still run.
    	executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				connectionService.sendRequestIfNotBusy(algorithmDataCommand);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				connectionService.sendRequestIfNotBusy(potentiometerOffsetCommand);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				connectionService.sendRequestIfNotBusy(lastCommandTimeCommand);
			}
		}, 150, 150, TimeUnit.MILLISECONDS);
    }

	@Override
    public void onPause() {
        super.onPause();
        executorService.shutdownNow();
    }

    private Integer getInt(byte[] valueBytes, int index) {
        // Reads four bytes at index in ByteBuffer's default big-endian order; for example, bytes
        // 00 00 01 2C at offset 4 give 300, shown as distance "300" above "cm".
        return ByteBuffer.wrap(valueBytes, index, Integer.BYTES).getInt();
    }

    @Override
    public void onRead(Message message) {
        if (algorithmDataCommand.equals(message.command)) {
            // Replies shorter than 16 bytes are ignored as a whole and leave the previous values
            // on screen, since each of the four reads needs its full four bytes.
            if (message.valueBytes == null || message.valueBytes.length < 4 * Integer.BYTES) {
                return;
            }
            Integer value = getInt(message.valueBytes, 0 * Integer.BYTES);
            if (value != null) {
            	// For example, 123 becomes "12.3°". String.format uses the default locale, so the
            	// decimal separator may be a comma.
            	this.direction.setText(String.format("%.1f°", (double)value / 10));
            } else {
                this.direction.setText(noValue);
            }
            value = getInt(message.valueBytes, 1 * Integer.BYTES);
            if (value != null) {
            	this.distance.setText(value + "\ncm");
            } else {
                this.distance.setText(noValue);
            }
            value = getInt(message.valueBytes, 2 * Integer.BYTES);
            if (value != null) {
            	this.generatedAngle.setText(String.valueOf(value));
            } else {
                this.generatedAngle.setText(noValue);
            }
            value = getInt(message.valueBytes, 3 * Integer.BYTES);
            if (value != null) {
            	this.actualAngle.setText(String.valueOf(value));
            } else {
                this.actualAngle.setText(noValue);
            }
        } else if (potentiometerOffsetCommand.equals(message.command)) {
        	if (message.value == null) {
        		this.potentiometerOffset.setText(noValue);
        	} else {
        		// The whole string, from index 0 to its length, goes through the base class's
        		// getMessageValue before display.
        		this.potentiometerOffset.setText(getMessageValue(message.value, 0, message.value.length()));
        	}
        } else if (lastCommandTimeCommand.equals(message.command)) {
        	if (message.value == null) {
        		this.lastCommandTime.setText(noValue);
        	} else {
        		this.lastCommandTime.setText(getMessageValue(message.value, 0, message.value.length()));
        	}
        }
    }
}
