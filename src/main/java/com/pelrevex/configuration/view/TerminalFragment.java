/*
 * Shows a scrolling log of a serial connection and lets the user send one line of text over it.
 * The fragment takes the shared ConnectionService from MainActivity in onCreate. On each resume it
 * registers as a listener, rebuilds the log from the service's stored received lines, and then
 * takes raw incoming text through onRead(String). Connection events and errors become status lines
 * and sent text is echoed in its own colour, each ending with the service's newline. onCreateView
 * has already filled receiveText by the time onResume writes into it.
 */
package com.pelrevex.configuration.view;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.ConnectionPhase;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.RawDataListener;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.service.ConnectionService;

import java.util.List;

public class TerminalFragment extends Fragment implements SerialListener, RawDataListener {

    private ConnectionService connectionService;

    private TextView receiveText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity; any other activity fails here with a ClassCastException.
        connectionService = ((MainActivity)getActivity()).getConnectionService();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onResume before the fragment is destroyed.
        connectionService.setRawDataListener(null);
        connectionService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        connectionService.addListener(this);
        List<String> receivedLines = connectionService.getReceivedLines();
        if (receivedLines != null) {
            // Clearing first keeps the stored lines from appearing twice after a second resume;
            // when the service returns null, the current log is left as it is.
            receiveText.setText("");
            for(String line : receivedLines) {
                receiveText.append(line);
            }
        }
        connectionService.setRawDataListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The device line shows an empty name when the service has no device.
        final View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        receiveText = view.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorReceiveText));
        // Lets the TextView scroll its own content as the log grows past its height.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        final TextView sendText = view.findViewById(R.id.send_text);
        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(view, sendText.getText().toString());
            }
        });
        ((TextView)view.findViewById(R.id.selectedDevice)).setText(String.format(getResources().getString(R.string.selected_device), connectionService.getDevice() != null ? connectionService.getDevice().getName() : ""));
        return view;
    }

    /**
     * Refuses with a toast unless the phase is CONNECTED. The button is disabled during the send
     * and re-enabled in finally, even when sending throws. The text is echoed into the log only
     * after sendStringLine returns, so a failed send shows an error status line instead of the
     * echo.
     */
    private void send(final View view, final String str) {
        if(connectionService.getConnectionPhase() != ConnectionPhase.CONNECTED) {
            Toast.makeText(getActivity(), R.string.connection_info_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            view.setEnabled(false);
            connectionService.sendStringLine(str);
            SpannableStringBuilder spn = new SpannableStringBuilder(str + connectionService.getNewline());
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveText.append(spn);
        } catch (Exception e) {
            onError(e);
        } finally {
            view.setEnabled(true);
        }
    }

    private void writeStatus(final String status) {
        // A fragment that is not attached has no resources, and getResources would throw, so the
        // line is dropped.
        if (getHost() == null) {
            return;
        }

        SpannableStringBuilder spn = new SpannableStringBuilder(status + connectionService.getNewline());
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    @Override
    public void onConnecting() {
        if (getHost() == null) {
            return;
        }
        writeStatus(getString(R.string.status_connecting));
    }

    @Override
    public void onConnect() {
        if (getHost() == null) {
            return;
        }
        writeStatus(getString(R.string.status_connected));
    }

    @Override
    public void onDisconnect() {
        if (getHost() == null) {
            return;
        }
        writeStatus(getString(R.string.status_disconnected));
    }

    @Override
    public void onConnectError(final Exception e) {
        if (getHost() == null) {
            return;
        }
        // An exception with the message "timeout" appends the failed text followed by ": timeout";
        // a null exception gives the text alone. The service is then told to disconnect.
        writeStatus(getString(R.string.status_connection_failed) + (e != null ? ": " + e.getMessage() : ""));
        connectionService.disconnect();
    }

    @Override
    public void onRead(final Message message) { }

    @Override
    public void onError(final Exception e) {
        if (getHost() == null) {
            return;
        }
        writeStatus(getString(R.string.connection_info_connection_lost) + (e != null ? ": " + e.getMessage() : ""));
    }

    @Override
    public void onRead(String str) {
        // Raw text is appended as received, with no colour or newline added, so line breaks come
        // only from the data.
        receiveText.append(str);
    }
}
