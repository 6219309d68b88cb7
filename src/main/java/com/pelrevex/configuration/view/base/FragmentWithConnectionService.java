/*
 * Base for fragments that talk to the device: onCreate takes the ConnectionService from the
 * hosting MainActivity, and the fragment is registered as a SerialListener only between onResume
 * and onPause, so its callbacks arrive only while it is resumed. The getMessageValue and
 * getBoolean helpers pass through to the service with the noValue placeholder. Every listener
 * callback is a no-op unless a subclass overrides it.
 */
package com.pelrevex.configuration.view.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.service.ConnectionService;

public abstract class FragmentWithConnectionService extends Fragment implements SerialListener {
    protected ConnectionService connectionService;
    protected String noValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be a MainActivity; any other host throws a
        // ClassCastException here.
        connectionService = ((MainActivity)getActivity()).getConnectionService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // noValue is loaded before the listener is registered, so callbacks and helpers see it
        // set.
        noValue = getString(R.string.live_view_no_value);
        connectionService.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        connectionService.removeListener(this);
    }

    /**
     * The from and to positions are passed unchanged to the service, together with noValue as the
     * fallback text.
     */
    protected String getMessageValue(String data, int from, int to){
        return connectionService.getMessageValue(data, from, to, noValue);
    }

    protected boolean getBoolean(String data, int index){
        return connectionService.getBoolean(data,index, noValue);
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onConnectError(Exception e) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRead(Message message) {

    }
}
