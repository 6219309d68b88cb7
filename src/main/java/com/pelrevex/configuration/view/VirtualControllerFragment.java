/*
 * Turns touches on an on-screen controller into a three-byte command frame, sends it through the
 * connection service, and shows the status the device reports back. Each button sets its own bit
 * while pressed and clears it on release. Every change is sent on a cached thread pool, and the
 * first press also starts a scheduler that resends the frame every 300 ms. Incoming "@" messages
 * update the LEDs and the gearbox label and record when the last response arrived. A 500 ms
 * blinker task uses that time to drive the power LED and to flash the blinking LEDs. onResume
 * registers the listener and starts the blinker, and onPause stops the blinker and the command
 * pool.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.ConnectionPhase;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.service.ConnectionService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VirtualControllerFragment extends Fragment implements SerialListener {

    /**
     * Milliseconds used as both the initial delay and the gap between repeated frames in
     * runRequestsSending.
     */
    private final long requestsPeriod = 300;
    /**
     * The single frame every sender reads: bits of bytes 0 to 2 map to buttons in onCreateView,
     * and byte 0 bit 4 is the emergency stop flag. It is written on the UI thread and read from
     * executor threads.
     */
    private final byte[] command = new byte[3];
    private ConnectionService connectionService;
    private ScheduledExecutorService statusSender;
    private ScheduledExecutorService ledBlinker;
    private ExecutorService commandSender;
    /**
     * Set by onRead; while a flag is true the blinker toggles that LED on each tick instead of
     * holding it.
     */
    private boolean cruiseLedBlinking = false;
    private boolean lineAssistLedBlinking = false;
    private boolean arrowLedBlinking = false;
    private Drawable stateOff;
    private Drawable stateGreen;
    private Drawable stateBlue;
    private Drawable stateOrange;
    private TextView gearboxState;
    private Button up;
    private Button down;
    private Button left;
    private Button right;
    private Button a;
    private Button b;
    private Button c;
    private Button d;
    private Button emergencyStop;
    private Button gearbox;
    private Button arrow;
    private Button power;
    private Button lineAssist;
    private Button cruise;
    private Button plus;
    private Button minus;
    private Button start;
    private Button stop;
    private ImageView cruiseLed;
    private ImageView lineAssistLed;
    private ImageView arrowLed;
    private ImageView powerLed;

    /**
     * Wraps send() so statusSender can repeat it; built in onCreate, before any press can start
     * the scheduler.
     */
    private Runnable requests;
    /**
     * Wall-clock time of the last "@" message. It stays 0 until one arrives, so the power LED
     * starts off.
     */
    private long responseReceivedTimestamp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a MainActivity, and the service fetched here is used for the
        // fragment's whole life.
        connectionService = ((MainActivity) getActivity()).getConnectionService();

        requests = new Runnable() {
            @Override
            public void run() {
                send();
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops onRead calls for this fragment once it is destroyed.
        connectionService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // If periodic frames are still being sent when the fragment pauses, the activity is asked
        // to show its emergency stop control. statusSender itself is not stopped here.
        if (statusSender != null && !statusSender.isShutdown())
            ((MainActivity) getActivity()).showEmergencyStop(true);

        // Both executors are recreated in onResume, because a shut-down executor rejects new
        // tasks.
        if (ledBlinker != null && !ledBlinker.isShutdown())
            ledBlinker.shutdownNow();

        if (commandSender != null && !commandSender.isShutdown())
            commandSender.shutdownNow();
    }

    /**
     * Does nothing unless periodic sending is running. The final frame is sent on the calling
     * thread.
     */
    public void stopSendingRequests() {
        if (statusSender != null && !statusSender.isShutdown()) {
            // Periodic sending stops first, so the frame below is the last one sent. Only that frame
            // has byte 1 bit 5 set, the same bit the stop button sets.
            statusSender.shutdownNow();
            command[1] |= (1 << 5);
            send();
            command[1] &= ~(1 << 5);
        }
    }

    public void setTopBarVisible(boolean visible) {
        // The top bar is taken to be the LinearLayout parent of the selectedDevice label, and the
        // background switches between the light and dark drawables with it.
        View topBar = (LinearLayout) getView().findViewById(R.id.selectedDevice).getParent();
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        getView().setBackground(getResources().getDrawable(visible ? R.drawable.background_main : R.drawable.background_main_dark));
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).showEmergencyStop(false);

        // A new pool is needed after onPause's shutdownNow, since button handlers submit every
        // send here.
        if (commandSender == null || commandSender.isShutdown())
            commandSender = Executors.newCachedThreadPool();

        // Gearbox and LEDs are reset to neutral until the next "@" message reports the real state.
        gearboxState.setText("- ");
        gearboxState.setTextColor(getResources().getColor(R.color.colorAccentLight));

        cruiseLed.setImageDrawable(stateOff);
        lineAssistLed.setImageDrawable(stateOff);
        arrowLed.setImageDrawable(stateOff);
        powerLed.setImageDrawable(stateOff);

        // Registers for onRead; the blinker started next also keeps the power LED in step with the
        // response time.
        connectionService.addListener(this);
        runLedsBlinking();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtual_controller, container, false);

        ((TextView) view.findViewById(R.id.selectedDevice)).setText(String.format(getResources().getString(R.string.selected_device), connectionService.getDevice() != null ? connectionService.getDevice().getName() : ""));

        up = (Button) view.findViewById(R.id.up);
        down = (Button) view.findViewById(R.id.down);
        left = (Button) view.findViewById(R.id.left);
        right = (Button) view.findViewById(R.id.right);
        emergencyStop = (Button) view.findViewById(R.id.emergencyStop);
        gearbox = (Button) view.findViewById(R.id.gearbox);
        arrow = (Button) view.findViewById(R.id.arrow);
        power = (Button) view.findViewById(R.id.power);
        lineAssist = (Button) view.findViewById(R.id.lineAssist);
        cruise = (Button) view.findViewById(R.id.cruise);
        plus = (Button) view.findViewById(R.id.plus);
        minus = (Button) view.findViewById(R.id.minus);
        start = (Button) view.findViewById(R.id.start);
        stop = (Button) view.findViewById(R.id.stop);
        a = (Button) view.findViewById(R.id.a);
        b = (Button) view.findViewById(R.id.b);
        c = (Button) view.findViewById(R.id.c);
        d = (Button) view.findViewById(R.id.d);

        stateOff = getResources().getDrawable(R.drawable.ic_state_off);
        stateGreen = getResources().getDrawable(R.drawable.ic_state_green);
        stateBlue = getResources().getDrawable(R.drawable.ic_state_blue);
        stateOrange = getResources().getDrawable(R.drawable.ic_state_orange);

        gearboxState = (TextView) view.findViewById(R.id.gearboxState);
        cruiseLed = (ImageView) view.findViewById(R.id.cruiseLed);
        lineAssistLed = (ImageView) view.findViewById(R.id.lineAssistLed);
        arrowLed = (ImageView) view.findViewById(R.id.arrowLed);
        powerLed = (ImageView) view.findViewById(R.id.powerLed);

        // Each call binds a (byte, bit) pair: left sets command[0] bit 0 (0x01), and stop sets
        // command[1] bit 5 (0x20), the same bit stopSendingRequests sends. Byte 0 bit 4 is left to
        // the emergency stop.
        setButtonTouchListener(left, 0, 0);
        setButtonTouchListener(right, 0, 1);
        setButtonTouchListener(up, 0, 2);
        setButtonTouchListener(down, 0, 3);
        setButtonTouchListener(gearbox, 0, 5);
        setButtonTouchListener(arrow, 0, 6);
        setButtonTouchListener(power, 0, 7);
        setButtonTouchListener(lineAssist, 1, 0);
        setButtonTouchListener(cruise, 1, 1);
        setButtonTouchListener(plus, 1, 2);
        setButtonTouchListener(minus, 1, 3);
        setButtonTouchListener(start, 1, 4);
        setButtonTouchListener(stop, 1, 5);
        setButtonTouchListener(a, 1, 6);
        setButtonTouchListener(b, 1, 7);
        setButtonTouchListener(c, 2, 0);
        setButtonTouchListener(d, 2, 1);

        // The emergency stop starts engaged: byte 0 has 0x10 set and the button is red, so every
        // frame carries the flag until it is released.
        command[0] |= (1 << 4);
        emergencyStop.setBackground(getResources().getDrawable(R.drawable.button_red));
        // A long press re-engages the stop only when the bit is clear, and sends the frame at once
        // on the UI thread.
        emergencyStop.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if ((command[0] & (1 << 4)) != 0)
                            return false;

                        command[0] |= (1 << 4);
                        emergencyStop.setBackground(getResources().getDrawable(R.drawable.button_red));

                        send();
                        return false;
                    }
                });

        // ACTION_DOWN releases an engaged stop and returns true to consume the gesture. When the
        // stop is already released it returns false, so the view's own handling can detect the
        // long press.
        emergencyStop.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN)
                            return false;

                        if ((command[0] & (1 << 4)) == 0)
                            return false;

                        // The explicit cast is needed because & promotes the operands to int.
                        command[0] = (byte) (command[0] & ~(1 << 4));
                        emergencyStop.setBackground(getResources().getDrawable(R.drawable.button_gray));

                        send();
                        return true;
                    }
                });

        return view;
    }

    /**
     * Null buttons are skipped, so a layout without one of them still binds the rest. The handler
     * returns false so the button keeps its normal pressed visuals.
     */
    private void setButtonTouchListener(Button button, int byteNumber, int bit) {
        if (button == null)
            return;

        button.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Casting 1 << 7 to byte gives 0x80, which is -128 as a signed
                                // byte, so bit 7 sets correctly.
                                command[byteNumber] |= (byte) (1 << bit);
                                // The send runs on the pool so the connection write never blocks
                                // the UI thread.
                                commandSender.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        send();
                                    }
                                });
                                // The first press starts periodic resending; later presses find
                                // the scheduler running and return.
                                runRequestsSending();
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                command[byteNumber] &= (byte) ~(1 << bit);
                                commandSender.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        send();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // For example, a RejectedExecutionException if commandSender was shut
                            // down; the touch is still reported as unconsumed.
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
    }

    /**
     * Only one scheduler exists at a time; it runs until stopSendingRequests shuts it down.
     */
    private void runRequestsSending() {
        if (statusSender != null && !statusSender.isShutdown())
            return;

        statusSender = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay means each resend starts 300 ms after the previous send finishes, not on a
        // fixed clock.
        statusSender.scheduleWithFixedDelay(requests, requestsPeriod, requestsPeriod, TimeUnit.MILLISECONDS);
    }

    private void runLedsBlinking() {
        if (ledBlinker != null && !ledBlinker.isShutdown())
            return;

        // Ticks every 500 ms from time zero, so a blinking LED spends about 500 ms on and 500 ms
        // off.
        ledBlinker = Executors.newSingleThreadScheduledExecutor();
        ledBlinker.scheduleWithFixedDelay(new Runnable() {
            private boolean on = false;

            @Override
            public void run() {
                // With no response yet, the timestamp is 0, so ping is the whole epoch time and
                // the power LED is held off.
                long ping = System.currentTimeMillis() - responseReceivedTimestamp;
                // Compares by reference against the shared drawables. The UI post below is skipped
                // when no LED is blinking and the power LED already shows the right image.
                boolean properPowerLedImage = (ping < 2000 ? stateGreen : stateOff).equals(powerLed.getDrawable());
                if (cruiseLedBlinking || lineAssistLedBlinking || arrowLedBlinking || !properPowerLedImage) {
                    // Views are changed only on the main thread, so the updates are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cruiseLedBlinking)
                                cruiseLed.setImageDrawable(on ? stateGreen : stateOff);

                            if (lineAssistLedBlinking)
                                lineAssistLed.setImageDrawable(on ? stateBlue : stateOff);

                            if (arrowLedBlinking)
                                arrowLed.setImageDrawable(on ? stateOrange : stateOff);

                            // The phase also flips in the else branch, so it advances on every
                            // tick whether or not an update was posted.
                            on = !on;

                            // Recomputed at post time, since a response may have arrived after
                            // ping was measured.
                            if (System.currentTimeMillis() - responseReceivedTimestamp < 2000)
                                powerLed.setImageDrawable(stateGreen);
                            else
                                powerLed.setImageDrawable(stateOff);
                        }
                    });
                } else
                    on = !on;
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Frames are dropped unless the phase is CONNECTED, and send errors are handed to onError.
     */
    private void send() {
        if (connectionService == null || connectionService.getConnectionPhase() != ConnectionPhase.CONNECTED)
            return;

        try {
            connectionService.sendControllerCommand(command);
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onConnectError(Exception exception) {
    }

    @Override
    public void onRead(Message message) {
        // Only "@" messages carry status; valueBytes[0] holds every flag read below.
        if (message == null || !"@".equals(message.command))
            return;

        responseReceivedTimestamp = System.currentTimeMillis();

        // For each LED a steady bit takes priority over a blink bit. For cruise, 0x21 gives steady
        // green because bit 5 wins, and 0x01 makes it blink because only bit 0 is set.
        if (isActive(message.valueBytes[0], 5)) {
            cruiseLedBlinking = false;
            cruiseLed.setImageDrawable(stateGreen);
        } else {
            // When blinking starts, the image is left as it is and the blinker sets it on its next
            // tick.
            cruiseLedBlinking = isActive(message.valueBytes[0], 0);
            if (!cruiseLedBlinking)
                cruiseLed.setImageDrawable(stateOff);
        }

        // Line assist uses bit 1 for steady and bit 7 for blinking.
        if (isActive(message.valueBytes[0], 1)) {
            lineAssistLedBlinking = false;
            lineAssistLed.setImageDrawable(stateBlue);
        } else {
            lineAssistLedBlinking = isActive(message.valueBytes[0], 7);
            if (!lineAssistLedBlinking)
                lineAssistLed.setImageDrawable(stateOff);
        }

        // The arrow LED uses bit 2 for steady and bit 6 for blinking.
        if (isActive(message.valueBytes[0], 2)) {
            arrowLedBlinking = false;
            arrowLed.setImageDrawable(stateOrange);
        } else {
            arrowLedBlinking = isActive(message.valueBytes[0], 6);
            if (!arrowLedBlinking)
                arrowLed.setImageDrawable(stateOff);
        }

        // Bit 3 shows D and bit 4 shows R. D is checked first, so it wins when both bits are set.
        if (isActive(message.valueBytes[0], 3)) {
            gearboxState.setText("D ");
            gearboxState.setTextColor(getResources().getColor(R.color.good));
        } else if (isActive(message.valueBytes[0], 4)) {
            gearboxState.setText("R ");
            gearboxState.setTextColor(getResources().getColor(R.color.bad));
        } else {
            gearboxState.setText("- ");
            gearboxState.setTextColor(getResources().getColor(R.color.colorAccentLight));
        }
    }

    @Override
    public void onError(Exception exception) {
    }

    private boolean isActive(byte value, int bitNumber) {
        // Both sides are sign-extended to int, so bit 7 still works: -128 & -128 is non-zero.
        return (value & (byte) (1 << bitNumber)) != 0;
    }
}
