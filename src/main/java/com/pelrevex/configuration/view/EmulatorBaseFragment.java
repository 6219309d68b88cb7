/*
 * Shared base for emulator screens: it turns emulator reading messages into voltage texts, a
 * switch-state label and an on/off image per channel, and positions each channel's labels over its
 * background picture. On resume it calls runRefreshRequests first, then polls with the subclass's
 * Runnable on a single background thread at the subclass's period. Pause shuts that thread down,
 * and the next resume builds a new one. Subclasses route each reply to handleEmulatorCommand,
 * which caches the last shown values on the channel, rewrites only texts that changed, then
 * requests a layout so the layout listener re-applies margins.
 */
package com.pelrevex.configuration.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.EmulatorChannel;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.settings.EmulatorChannelSettings;
import com.pelrevex.configuration.view.base.SettingsFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class EmulatorBaseFragment extends SettingsFragment {
    /**
     * Localized action names in Action order; null until setUpActionTexts runs, so getActionText
     * must not be called before that.
     */
    protected String[] actions = null;

    /**
     * Recreated by onResume whenever it is missing or shut down; onPause shuts it down.
     */
    protected ScheduledExecutorService executorService;

    /**
     * Images for the state indicator; the subclass must set them before any reply reaches
     * setStateImage.
     */
    protected Drawable stateOn;
    protected Drawable stateOff;


    /**
     * Places labels at fixed points of a 1080 by 305 reference picture, scaled down when the
     * background is smaller but never scaled up; each margin subtracts half the label's measured
     * size so the label's centre sits on the point.
     */
    protected void setUpLayoutListener(final EmulatorChannel channel) {
        channel.background.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // Null until the first layout; it is computed once, so later height changes never move
            // labels vertically.
            private Double scale = null;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (scale == null) {
                    scale = 1.0;
                    // Example: measured height 244 gives scale 244 / 305 = 0.8, so the emulator
                    // label's top margin becomes (int) (50 * 0.8) = 40 minus half its height;
                    // heights of 305 or more keep 1.0.
                    if (channel.background.getMeasuredHeight() < 305) {
                        scale = channel.background.getMeasuredHeight() / 305.0;
                    }
                    setChannelVerticalValues(channel);
                }
                // Width scale is recomputed on every layout. Example: width 540 gives 0.5, so the
                // emulator label's right margin is 250 minus half its width.
                double horizontalScale = 1.0;
                if (channel.background.getMeasuredWidth() < 1080) {
                    horizontalScale = channel.background.getMeasuredWidth() / 1080.0;
                }
                setChannelHorizontalValues(channel, horizontalScale);
            }

            private void setChannelVerticalValues(EmulatorChannel channel) {
                ((ViewGroup.MarginLayoutParams) channel.emulator.getLayoutParams()).topMargin = (int) (50 * scale) - channel.emulator.getMeasuredHeight() / 2;
                ((ViewGroup.MarginLayoutParams) channel.switchSide.getLayoutParams()).topMargin = (int) (205 * scale) - channel.switchSide.getMeasuredHeight() / 2;
                ((ViewGroup.MarginLayoutParams) channel.vehicleSide.getLayoutParams()).topMargin = (int) (126 * scale) - channel.vehicleSide.getMeasuredHeight() / 2;
                ((ViewGroup.MarginLayoutParams) channel.channel.getLayoutParams()).topMargin = (int) (35 * scale) - channel.channel.getMeasuredHeight() / 2;

                // The function label is optional; a channel without one skips it here and in the
                // horizontal pass.
                if (channel.function != null) {
                    ((ViewGroup.MarginLayoutParams) channel.function.getLayoutParams()).topMargin = (int) (35 * scale) - channel.function.getMeasuredHeight() / 2;
                }

                ((ViewGroup.MarginLayoutParams) channel.switchConnector.getLayoutParams()).topMargin = (int) (268 * scale) - channel.switchConnector.getMeasuredHeight() / 2;
                ((ViewGroup.MarginLayoutParams) channel.vehicleConnector.getLayoutParams()).topMargin = (int) (215 * scale) - channel.vehicleConnector.getMeasuredHeight() / 2;
            }

            // Emulator, switch side and switch connector are placed from the right edge; vehicle
            // side, vehicle connector and function from the left.
            private void setChannelHorizontalValues(EmulatorChannel channel, double horizontalScale) {
                ((ViewGroup.MarginLayoutParams) channel.emulator.getLayoutParams()).rightMargin = (int) (500 * horizontalScale) - channel.emulator.getMeasuredWidth() / 2;
                ((ViewGroup.MarginLayoutParams) channel.switchSide.getLayoutParams()).rightMargin = (int) (500 * horizontalScale) - channel.switchSide.getMeasuredWidth() / 2;
                ((ViewGroup.MarginLayoutParams) channel.vehicleSide.getLayoutParams()).leftMargin = (int) (500 * horizontalScale) - channel.vehicleSide.getMeasuredWidth() / 2;

                ((ViewGroup.MarginLayoutParams) channel.switchConnector.getLayoutParams()).rightMargin = (int) (346 * horizontalScale) - channel.switchConnector.getMeasuredWidth() / 2;
                ((ViewGroup.MarginLayoutParams) channel.vehicleConnector.getLayoutParams()).leftMargin = (int) (500 * horizontalScale) - channel.vehicleConnector.getMeasuredWidth() / 2;

                if (channel.function != null) {
                    ((ViewGroup.MarginLayoutParams) channel.function.getLayoutParams()).leftMargin = (int) (500 * horizontalScale) - channel.function.getMeasuredWidth() / 2;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        runRefreshRequests();

        // onPause shuts the executor down and a shut-down executor rejects new tasks, so a fresh
        // one is made here.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first poll waits one full period; polls run on the executor thread, not the UI
        // thread, and never overlap since the executor has one thread and uses a fixed delay.
        executorService.scheduleWithFixedDelay(getEmulatorRequest(), getEmulatorsRequestPeriod(), getEmulatorsRequestPeriod(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending polls until the next resume. A save queued by a subclass still runs.
        executorService.shutdown();
    }

    /**
     * Expects at least 7 bytes: two-byte values for emulator (0-1), switch side (2-3) and vehicle
     * side (4-5), then flag byte 6, whose bit 0 is the on/off state and bits 1 to 3 the switch
     * state. A shorter or missing payload blanks the channel instead.
     */
    protected void handleEmulatorCommand(Message message, EmulatorChannel channel) {
        if (message.valueBytes == null || message.valueBytes.length < 7) {
            channel.emulator.setText(getString(R.string.live_view_no_value));
            channel.switchSide.setText(getString(R.string.live_view_no_value));
            channel.vehicleSide.setText(getString(R.string.live_view_no_value));

            channel.state.setVisibility(View.GONE);
            channel.resetValues();
            channel.background.requestLayout();
            return;
        }

        // Rewrites the switch label when the switch state changes, using the last shown voltage,
        // so the new state text appears even if the voltage stays within the change threshold.
        // Example: flag byte 0x05 gives (0x05 & 0x0E) >> 1 = 2.
        if (channel.switchSideState < 0 || channel.switchSideState != (message.valueBytes[6] & 0x0E) >> 1) {
            channel.switchSideState = (message.valueBytes[6] & 0x0E) >> 1;
            channel.switchSide.setText(String.format("%.2f V   " + getString(getSwitchStateText(channel.switchSideState)), channel.switchSideValue));
        }

        // Each setVoltageText call returns the value now shown, which is stored back as the cache
        // for the next comparison.
        channel.emulatorValue = setVoltageText(channel.emulator, getValue(message.valueBytes, 0), channel.emulatorValue);

        if (channel.switchSideState < 0) {//no switch active. display voltage level
            channel.switchSideValue = setVoltageText(channel.switchSide, getValue(message.valueBytes, 2), channel.switchSideValue);
        } else {
            channel.switchSideValue = setVoltageText(channel.switchSide, "%.2f V   " + getString(getSwitchStateText(channel.switchSideState)),
                    getValue(message.valueBytes, 2), channel.switchSideValue);
        }

        channel.vehicleSideValue = setVoltageText(channel.vehicleSide, getValue(message.valueBytes, 4), channel.vehicleSideValue);

        // Touches the image only on the first reading or when bit 0 changes; since the new bit
        // differs from a non-null cache, flipping the cache gives the same result as taking the
        // bit.
        if (channel.stateValue == null || channel.stateValue != ((message.valueBytes[6] & 0x01) != 0)) {
            channel.stateValue = channel.stateValue != null ? !channel.stateValue : ((message.valueBytes[6] & 0x01) != 0);
            setStateImage(channel.state, channel.stateValue);
        }

        // The settings button is enabled only once a valid reading arrives.
        if (channel.channelSettings != null) {
            channel.channelSettings.setEnabled(true);
        }
        // Triggers a layout pass, which runs the listener from setUpLayoutListener and applies
        // margins for the new label sizes.
        channel.background.requestLayout();
    }

    /**
     * Also makes the image visible, since the blank path hides it.
     */
    private void setStateImage(ImageView stateImage, boolean stateOn) {
        stateImage.setImageDrawable(stateOn ? this.stateOn : this.stateOff);
        stateImage.setVisibility(View.VISIBLE);
    }

    protected double setVoltageText(TextView view, double value, double oldValue) {
        return this.setVoltageText(view, "%.2f V", value, oldValue);
    }

    /**
     * Rewrites the text only when nothing was shown yet (NaN) or the value moved by at least
     * 0.001. Example: old 12.34 with new 12.3405 keeps 12.34 and leaves the text; new 12.35 shows
     * "12.35 V".
     */
    protected double setVoltageText(TextView view, String voltageFormat, double newValue, double oldValue) {
        if (Double.isNaN(oldValue) || Math.abs(oldValue - newValue) >= 0.001) {
            view.setText(String.format(voltageFormat, newValue), TextView.BufferType.NORMAL);
            return newValue;
        }
        return oldValue;
    }

    /**
     * Maps switch states 1 to 6 to their own texts; 0, 7 and any other value fall back to state
     * 0's text.
     */
    protected int getSwitchStateText(int switchSideState) {
        switch (switchSideState) {
            case 1:
                return R.string.config_emulator_switch_state_1;
            case 2:
                return R.string.config_emulator_switch_state_2;
            case 3:
                return R.string.config_emulator_switch_state_3;
            case 4:
                return R.string.config_emulator_switch_state_4;
            case 5:
                return R.string.config_emulator_switch_state_5;
            case 6:
                return R.string.config_emulator_switch_state_6;
            default:
                return R.string.config_emulator_switch_state_0;
        }
    }

    /**
     * Index i holds the name of the i-th Action constant, matching the index getActionText
     * receives.
     */
    protected void setUpActionTexts() {
        actions = new String[EmulatorChannelSettings.Action.values().length];
        int index = 0;
        for (EmulatorChannelSettings.Action action : EmulatorChannelSettings.Action.values()) {
            actions[index++] = getString(action.nameId);
        }
    }

    /**
     * A negative or too-large index shows the no-value text.
     */
    protected String getActionText(int functionType) {
        return functionType < actions.length && functionType >= 0 ? actions[functionType] : getString(R.string.live_view_no_value);
    }

    protected abstract Runnable getEmulatorRequest();

    protected abstract long getEmulatorsRequestPeriod();

    /**
     * Reads a little-endian pair, low byte first, and divides by 100. Example: bytes 176 and 4
     * give (176 + 255 * 4) / 100 = 11.96.
     */
    protected double getValue(byte[] valueBytes, int firstIndex) {
        return (byteToUnsignedInt(valueBytes[firstIndex]) + 255 * byteToUnsignedInt(valueBytes[firstIndex + 1])) / 100.0;
    }

    /**
     * Masks off sign extension to give 0..255: (byte) 0xF0, which is -16, becomes 240.
     */
    protected int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }
}
