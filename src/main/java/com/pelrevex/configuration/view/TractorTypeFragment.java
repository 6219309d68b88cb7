/*
 * Reads, shows and changes the tractor type stored on the connected device, exchanged as a
 * two-letter code under the command TX. onResume requests the value, and onRead(Message) stores
 * the reply as both current and original value, checks the matching radio button and reveals it. A
 * PIN dialog unlocks edit mode, where all thirteen choices are visible; each selection sets
 * typeValue and recolours the buttons to show whether it differs from the original. Saving sends
 * the new code on a background thread, which waits up to two seconds on saveType for onRead to
 * report whether the device echoed it back.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.view.base.FragmentWithConnectionService;

public class TractorTypeFragment extends FragmentWithConnectionService implements SettingsView {

    /**
     * typeValue holds the code of the checked button and typeOriginalValue the last code the
     * device reported; both are null until a TX reply or a selection arrives, and their difference
     * is what counts as unsaved.
     */
    private String typeValue = null;
    private String typeOriginalValue = null;
    /**
     * saveVerifying is set on the UI thread just before the save thread starts and is cleared by
     * the first TX reply; savingSuccess records whether that reply matched the code that was sent.
     */
    private boolean saveVerifying;
    private boolean savingSuccess;

    private RadioButton standard, typeKubotaHst, typeFendtVario, typeFendtS, typeKubotaM4Rev, typeKubotaM40x2Grass, typeStandardHydrostaticPedal, typeNewHollandT4, typeFendtGen3, typeFendt9xx, typeDeutzFahrTtv, typeLandiniRoboShift, typeOnlyLineAssist;
    private Button saveType, settingsReset, changeType;
    /**
     * Holds the buttons shown in read-only mode; it is hidden once edit mode is unlocked.
     */
    private ViewGroup noEditButtons;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tractor_type, container, false);

        ((TextView)view.findViewById(R.id.selectedDevice)).setText(getString(R.string.config_tractor_type));
        standard = view.findViewById(R.id.typeStandard);
        typeKubotaHst = view.findViewById(R.id.typeKubotaHst);
        typeFendtVario = view.findViewById(R.id.typeFendtVario);
        typeFendtS = view.findViewById(R.id.typeFendtS);
        typeKubotaM4Rev = view.findViewById(R.id.typeKubotaM4Rev);
        typeKubotaM40x2Grass = view.findViewById(R.id.typeKubotaM40x2Grass);
        typeStandardHydrostaticPedal = view.findViewById(R.id.typeStandardHydrostaticPedal);
        typeNewHollandT4 = view.findViewById(R.id.typeNewHollandT4);
        typeFendtGen3 = view.findViewById(R.id.typeFendtGen3);
        typeFendt9xx = view.findViewById(R.id.typeFendt9xx);
        typeDeutzFahrTtv = view.findViewById(R.id.typeDeutzFahrTtv);
        typeLandiniRoboShift = view.findViewById(R.id.typeLandiniRoboShift);
        typeOnlyLineAssist = view.findViewById(R.id.typeOnlyLineAssist);
        saveType = view.findViewById(R.id.saveType);
        changeType = view.findViewById(R.id.changeType);
        settingsReset = view.findViewById(R.id.settingsReset);
        noEditButtons = view.findViewById(R.id.noEditButtons);

        // All choices start hidden, and the save button with them. A reply reveals only the
        // reported type, and unlocking reveals all.
        standard.setVisibility(View.GONE);
        typeKubotaHst.setVisibility(View.GONE);
        typeFendtVario.setVisibility(View.GONE);
        typeFendtS.setVisibility(View.GONE);
        typeKubotaM4Rev.setVisibility(View.GONE);
        typeKubotaM40x2Grass.setVisibility(View.GONE);
        typeStandardHydrostaticPedal.setVisibility(View.GONE);
        typeNewHollandT4.setVisibility(View.GONE);
        typeFendtGen3.setVisibility(View.GONE);
        typeFendt9xx.setVisibility(View.GONE);
        typeDeutzFahrTtv.setVisibility(View.GONE);
        typeLandiniRoboShift.setVisibility(View.GONE);
        typeOnlyLineAssist.setVisibility(View.GONE);
        saveType.setVisibility(View.GONE);
        noEditButtons.setVisibility(View.VISIBLE);

        // A recreated view starts with no known values, so hasUnsavedValue stays false until the
        // next TX reply.
        typeValue = null;
        typeOriginalValue = null;
        // Each listener reacts only to its button becoming checked and stores that button's code.
        // The status colour marks a choice that differs from the device value, and accent-light
        // marks one that matches or has nothing to compare with. For example, with original "FV",
        // checking the "KH" button makes hasUnsavedValue true and turns every button to the status
        // colour; checking "FV" again restores accent-light.
        standard.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "ST";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeKubotaHst.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "KH";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeFendtVario.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "FV";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeFendtS.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "FS";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeKubotaM4Rev.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "KM";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeKubotaM40x2Grass.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "KG";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeStandardHydrostaticPedal.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "SG";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeNewHollandT4.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "T4";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeFendtGen3.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "F3";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeFendt9xx.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "F9";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeDeutzFahrTtv.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "TV";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeLandiniRoboShift.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "LR";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });
        typeOnlyLineAssist.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    typeValue = "LA";
                    setTextColor(hasUnsavedValue() ? R.color.colorStatusText : R.color.colorAccentLight);
                }
            }
        });

        saveType.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when no type is chosen, or when the device value is known and
                // equals the choice. With no known original, any chosen code is sent.
                if(typeValue == null || (typeOriginalValue != null && !hasUnsavedValue()))
                    return;
                // The activity is kept, as the thread may end after this screen has been left.
                final MainActivity activity = (MainActivity) getActivity();
                // The overlay stays up until the background thread has posted its result.
                activity.showBarOverlay();
                // Both flags are set before the thread starts, so a reply that arrives during the
                // wait is checked against the code being sent.
                savingSuccess = false;
                saveVerifying = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectionService.sendCommand("TX", typeValue);
                        // saveType serves as the monitor that onRead notifies. The wait ends on
                        // that notify or after 2000 ms, and an interrupt counts the same as a
                        // timeout. A reply that comes before the wait begins has already set
                        // savingSuccess, so it only delays the result until the timeout.
                        synchronized (saveType) {
                            try {
                                saveType.wait(2000);
                            } catch (InterruptedException e) { }
                        }
                        // The result goes back to the UI thread through the kept activity. When no
                        // matching reply came in time, savingSuccess is still false and the
                        // failure dialog appears.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideBarOverlay();
                                if(!savingSuccess)
                                    InfoDialog.show(activity, activity.getText(R.string.saving_failed), false);
                            }
                        });
                    }
                }).start();
            }
        });

        changeType.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The Runnable handed to PinDialog switches to edit mode. It shows the save button
                // and all thirteen choices and hides the read-only buttons.
                PinDialog.show(getActivity(), "4687", new Runnable() {
                    @Override
                    public void run() {
                        saveType.setVisibility(View.VISIBLE);
                        noEditButtons.setVisibility(View.GONE);
                        standard.setVisibility(View.VISIBLE);
                        typeKubotaHst.setVisibility(View.VISIBLE);
                        typeFendtVario.setVisibility(View.VISIBLE);
                        typeFendtS.setVisibility(View.VISIBLE);
                        typeKubotaM4Rev.setVisibility(View.VISIBLE);
                        typeKubotaM40x2Grass.setVisibility(View.VISIBLE);
                        typeStandardHydrostaticPedal.setVisibility(View.VISIBLE);
                        typeNewHollandT4.setVisibility(View.VISIBLE);
                        typeFendtGen3.setVisibility(View.VISIBLE);
                        typeFendt9xx.setVisibility(View.VISIBLE);
                        typeDeutzFahrTtv.setVisibility(View.VISIBLE);
                        typeLandiniRoboShift.setVisibility(View.VISIBLE);
                        typeOnlyLineAssist.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        settingsReset.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // On confirmation the device gets RS with the value 1, and the app returns to the
                // device list.
                ConfirmDialog.show(getActivity(), getString(R.string.config_tractor_type_reset_settings_info), new Runnable() {
                    @Override
                    public void run() {
                        connectionService.sendCommand("RS", 1);
                        ((MainActivity)getActivity()).launchFragment(Views.DEVICES);
                    }
                },null, true);
            }
        });

        view.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                InfoDialog.show(getActivity(), getText(R.string.config_tractor_type_help), true);
            }
        });

        return view;
    }

    /**
     * Applies one colour resource to all thirteen buttons, so the whole list always shares a
     * single state colour.
     */
    private void setTextColor(int color) {
        standard.setTextColor(getResources().getColor(color));
        typeKubotaHst.setTextColor(getResources().getColor(color));
        typeFendtVario.setTextColor(getResources().getColor(color));
        typeFendtS.setTextColor(getResources().getColor(color));
        typeKubotaM4Rev.setTextColor(getResources().getColor(color));
        typeKubotaM40x2Grass.setTextColor(getResources().getColor(color));
        typeStandardHydrostaticPedal.setTextColor(getResources().getColor(color));
        typeNewHollandT4.setTextColor(getResources().getColor(color));
        typeFendtGen3.setTextColor(getResources().getColor(color));
        typeFendt9xx.setTextColor(getResources().getColor(color));
        typeDeutzFahrTtv.setTextColor(getResources().getColor(color));
        typeLandiniRoboShift.setTextColor(getResources().getColor(color));
        typeOnlyLineAssist.setTextColor(getResources().getColor(color));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the device for its current type; the answer arrives later through
        // onRead.
        connectionService.sendRequest("TX");
    }

    @Override
    public boolean hasUnsavedValue() {
        // False while either value is unknown. Original "ST" with current "ST" gives false, and
        // "ST" with "KH" gives true.
        return typeOriginalValue != null && typeValue != null && !typeOriginalValue.equals(typeValue);
    }

    @Override
    public void onRead(Message message) {
        // Replies to any other command are ignored.
        if(!"TX".equals(message.command))
            return;
        // During a save, the first TX reply decides success by comparing its value with the code
        // that was sent, then wakes the waiting thread. typeValue is not null here, because a save
        // starts only with a chosen code.
        if(saveVerifying) {
            savingSuccess = typeValue.equals(message.value);
            saveVerifying = false;
            synchronized (saveType) {
                saveType.notify();
            }
        }

        // An empty or null value leaves the current selection and the stored original unchanged,
        // after any pending save check has already run.
        if(message.value == null || message.value.length() == 0)
            return;

        // The reply becomes both current and original, so hasUnsavedValue turns false. Each
        // setChecked below fires that button's listener, which stores the same code again. A code
        // that matches no branch is still stored, but no button gets checked.
        typeValue = typeOriginalValue = message.value;
        if("ST".equals(typeValue)) {
            standard.setChecked(true);
            standard.setVisibility(View.VISIBLE);
        } else if("KH".equals(typeValue)) {
            typeKubotaHst.setChecked(true);
            typeKubotaHst.setVisibility(View.VISIBLE);
        } else if("FV".equals(typeValue)) {
            typeFendtVario.setChecked(true);
            typeFendtVario.setVisibility(View.VISIBLE);
        } else if("FS".equals(typeValue)) {
            typeFendtS.setChecked(true);
            typeFendtS.setVisibility(View.VISIBLE);
        } else if("KM".equals(typeValue)) {
            typeKubotaM4Rev.setChecked(true);
            typeKubotaM4Rev.setVisibility(View.VISIBLE);
        } else if("KG".equals(typeValue)) {
            typeKubotaM40x2Grass.setChecked(true);
            typeKubotaM40x2Grass.setVisibility(View.VISIBLE);
        } else if("SG".equals(typeValue)) {
            typeStandardHydrostaticPedal.setChecked(true);
            typeStandardHydrostaticPedal.setVisibility(View.VISIBLE);
        } else if("T4".equals(typeValue)) {
            typeNewHollandT4.setChecked(true);
            typeNewHollandT4.setVisibility(View.VISIBLE);
        } else if("F3".equals(typeValue)) {
            typeFendtGen3.setChecked(true);
            typeFendtGen3.setVisibility(View.VISIBLE);
        } else if("F9".equals(typeValue)) {
            typeFendt9xx.setChecked(true);
            typeFendt9xx.setVisibility(View.VISIBLE);
        } else if("TV".equals(typeValue)) {
            typeDeutzFahrTtv.setChecked(true);
            typeDeutzFahrTtv.setVisibility(View.VISIBLE);
        } else if("LR".equals(typeValue)) {
            typeLandiniRoboShift.setChecked(true);
            typeLandiniRoboShift.setVisibility(View.VISIBLE);
        } else if("LA".equals(typeValue)) {
            typeOnlyLineAssist.setChecked(true);
            typeOnlyLineAssist.setVisibility(View.VISIBLE);
        }

        // Accent-light marks the shown selection as matching the device.
        setTextColor(R.color.colorAccentLight);
    }
}
