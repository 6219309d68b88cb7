/*
 * Line assist screen variant that writes only the gain value, on whichever thread calls saveData,
 * then posts the accent-light color change of its text to the UI thread.
 */
package com.pelrevex.configuration.view;

import com.pelrevex.configuration.R;
import com.pelrevex.configuration.view.base.LineAssistBaseFragment;

public class LineAssistLaFragment extends LineAssistBaseFragment {

    @Override
    protected void saveData() {
        gainData.save(connectionService);
        gainData.saveVerifying = false;
        gainData.originalValue = gainData.value;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gainData.textValue.setTextColor(getResources().getColor(R.color.colorAccentLight));
            }
        });
    }
}
