/*
 * Configures an angle sensor through two numeric settings (ML, MR) and three two-state settings
 * (DT, ST, RR), each bound to its views by a NumericValueData or BinaryValueData object.
 * sendRequests asks the device for all five, and onMessage routes each reply to the object that
 * owns its command. Three buttons copy the present sensor reading into the central, left or right
 * value. onSave passes these objects plus centralData to the activity's saveWithConfirmation,
 * together with a callback that reruns the refresh requests.
 */
package com.pelrevex.configuration.view;

import android.view.View;
import android.widget.ImageButton;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.BinaryValueData;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.NumericValueData;
import com.pelrevex.configuration.view.base.AngleSensorBaseFragment;

public class AngleSensorMcuFragment extends AngleSensorBaseFragment {

    private NumericValueData leftData;
    private NumericValueData rightData;
    private BinaryValueData deviceTypeData;
    private BinaryValueData sensorTypeData;
    private BinaryValueData forwardDirectionData;

    private ImageButton presentAsCentral;
    private ImageButton presentAsLeft;
    private ImageButton presentAsRight;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_angle_sensor_mcu;
    }

    @Override
    protected void createViews(View view) {
        // Both numeric settings receive the same 0, 5000 and 1 arguments; each command string here
        // matches the one used in sendRequests and onMessage.
        leftData = new NumericValueData(view.findViewById(R.id.left),
                view.findViewById(R.id.leftDown),
                view.findViewById(R.id.leftUp),
                view.findViewById(R.id.leftProgress),
                "ML",
                getResources(),
                0,
                5000,
                1);
        rightData = new NumericValueData(view.findViewById(R.id.right),
                view.findViewById(R.id.rightDown),
                view.findViewById(R.id.rightUp),
                view.findViewById(R.id.rightProgress),
                "MR",
                getResources(),
                0,
                5000,
                1);
        // Each two-state setting receives one string resource per state and a null last argument.
        deviceTypeData = new BinaryValueData(view.findViewById(R.id.deviceType),
                view.findViewById(R.id.deviceTypeText),
                "DT",
                getResources(),
                R.string.config_angle_sensor_hydraulic_valve,
                R.string.config_angle_sensor_electric_drive, null);
        sensorTypeData = new BinaryValueData(view.findViewById(R.id.sensorType),
                view.findViewById(R.id.sensorTypeText),
                "ST",
                getResources(),
                R.string.config_angle_sensor_build_in,
                R.string.config_angle_sensor_external, null);
        // This object owns the RR command.
        forwardDirectionData = new BinaryValueData(view.findViewById(R.id.forwardDirection),
                view.findViewById(R.id.forwardDirectionText),
                "RR",
                getResources(),
                R.string.config_angle_sensor_working_direction_backward,
                R.string.config_angle_sensor_working_direction_forward, null);
        presentAsCentral = view.findViewById(R.id.presentAsCentral);
        presentAsLeft = view.findViewById(R.id.presentAsLeft);
        presentAsRight = view.findViewById(R.id.presentAsRight);

        // Each button sets one target from the reading currently shown in presentReading.
        presentAsCentral.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setPresentReadingValue(centralData);
            }
        });
        presentAsLeft.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setPresentReadingValue(leftData);
            }
        });
        presentAsRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setPresentReadingValue(rightData);
            }
        });
    }

    /**
     * Copies the displayed reading into the given object as an integer; for example, a reading of
     * 1234 calls setValue(1234). Nothing changes when the text is null, equals the not-connected
     * string or is not a whole number.
     */
    private void setPresentReadingValue(NumericValueData numericValueData){
        if(presentReading.getText() != null
                && !getString(R.string.config_angle_sensor_not_connected).equals(presentReading.getText())){
            try{
                int value = Integer.parseInt(presentReading.getText().toString());
                numericValueData.setValue(value);
            }catch (NumberFormatException ignore){}
        }
    }

    @Override
    protected void onSave() {
        ((MainActivity) getActivity()).saveWithConfirmation(new Runnable() {
            @Override
            public void run() {
                // The callback reruns the base class refresh requests.
                AngleSensorMcuFragment.this.runRefreshRequests();
            }
        }, leftData, rightData, centralData, deviceTypeData, sensorTypeData, forwardDirectionData);
    }

    @Override
    protected void sendRequests() {
        connectionService.sendRequest("ML");
        connectionService.sendRequest("MR");
        connectionService.sendRequest("DT");
        connectionService.sendRequest("ST");
        connectionService.sendRequest("RR");
    }

    @Override
    protected CharSequence getHelpText() {
        return getText(R.string.config_angle_sensor_help_mcu);
    }

    @Override
    protected boolean hasUnsavedValues() {
        // Stops at the first setting that reports an unsaved value.
        return leftData.isValueUnsaved()
                || rightData.isValueUnsaved()
                || deviceTypeData.isValueUnsaved()
                || sensorTypeData.isValueUnsaved()
                || forwardDirectionData.isValueUnsaved();
    }

    @Override
    protected void onMessage(Message message) {
        // Each reply is handed over together with noValue, which every data object here receives.
        if("ML".equals(message.command)) {
            leftData.onMessageValueReceived(message.value, noValue);
        } else if("MR".equals(message.command)){
            rightData.onMessageValueReceived(message.value, noValue);
        } else if("DT".equals(message.command)){
            deviceTypeData.onMessageValueReceived(message.value, noValue);
        } else if("ST".equals(message.command)){
            sensorTypeData.onMessageValueReceived(message.value, noValue);
        } else if("RR".equals(message.command)){
            forwardDirectionData.onMessageValueReceived(message.value, noValue);
        }
    }
}
