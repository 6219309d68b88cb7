/*
 * Lists backup files, either from device storage or from a per-device folder on an SFTP server,
 * and restores the one the user taps. onResume picks the source from the "local" argument, clears
 * the shared list and refills it, through getLocalFiles on the UI thread or getServerFiles on a
 * worker thread. Both paths sort the entries in descending name order with compare. Each entry
 * maps a shown file name to the path that is opened later. A tap reads the whole file on a worker
 * thread and hands its text to the backup service. The service then restores it, and the outcome
 * and every dialog are posted back to the UI thread through uiHandler.
 */
package com.pelrevex.configuration.view;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * The fragment is its own comparator, so both listing paths sort with Collections.sort(list,
 * this).
 */
public class BackupFilesListFragment extends ListFragment implements Comparator<Map.Entry<String, String>> {

    private ArrayAdapter<Map.Entry<String, String>> listAdapter;
    private TextView headerTitle;
    /**
     * Backing list of the adapter. Each key is the file name shown in a row, and each value is a
     * local file path or a full remote path. It is changed only on the UI thread; the server path
     * posts its results instead of adding them here.
     */
    private ArrayList<Map.Entry<String, String>> listItems = new ArrayList<>();
    /**
     * Stays true unless the "local" argument says otherwise, and keeps its last value across
     * resumes when the argument is absent.
     */
    private boolean browseLocalFiles = true;
    /**
     * Created without a looper, so it binds to the thread that builds the fragment; the worker
     * threads post UI work through it.
     */
    private Handler uiHandler = new Handler();

    /**
     * Names the server folder to list: the connected device's address, or "demo" in demo mode.
     */
    private String deviceMac;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource id 0 is never used, because getView inflates its own row layout.
        listAdapter = new ArrayAdapter<Map.Entry<String, String>>(getActivity(), 0, listItems) {
            final int extensionLength;
            final String backupFileNamePrefix;

            {
                // Number of trailing characters cut from each shown name.
                extensionLength = 5;
                // Read once while the adapter is built in onCreate, so the activity must already
                // be a MainActivity whose backup service is available.
                backupFileNamePrefix = ((MainActivity) getActivity()).getBackupService().getBackupFileNamePrefix();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
                }

                String name = listItems.get(position).getKey();
                // A prefixed name loses its prefix and is split at the first underscore only.
                // Example with prefix "P" and name "PArm_x1y2z3.abcd": the name line is "Arm", and
                // the address line is "x1y2z3.abcd" minus five characters, which is "x1y2z3".
                // Later underscores stay in the second part.
                if (name.startsWith(backupFileNamePrefix)) {
                    String[] components = name.substring(backupFileNamePrefix.length()).split("_", 2);
                    if (components.length > 1) {
                        ((TextView) view.findViewById(R.id.deviceName)).setText(components[0]);
                        ((TextView) view.findViewById(R.id.deviceAddress))
                                .setText(components[1].length() > extensionLength ? components[1].substring(0, components[1].length() - extensionLength) : components[1]);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.deviceName))
                                .setText(name.length() > extensionLength ? name.substring(0, name.length() - extensionLength) : name);
                        ((TextView) view.findViewById(R.id.deviceAddress)).setText(null);
                    }
                }
                else {
                    ((TextView) view.findViewById(R.id.deviceName))
                            .setText(name.length() > extensionLength ? name.substring(0, name.length() - extensionLength) : name);
                    ((TextView) view.findViewById(R.id.deviceAddress)).setText(null);
                }

                return view;
            }

            // Reporting never empty keeps the ListView from swapping in its empty view, so the
            // header stays on screen even when no files are listed.
            @Override
            public boolean isEmpty() {
                return false;
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is detached, the header added, then the adapter attached again, because
        // older ListView versions accept header views only before an adapter is set.
        setListAdapter(null);
        View header = getActivity().getLayoutInflater().inflate(R.layout.device_list_header, null, false);
        headerTitle = header.findViewById(R.id.headerTitle);
        // The header is not selectable and takes position 0, which is why clicks index the list
        // with position - 1.
        getListView().addHeaderView(header, null, false);
        setEmptyText("");
        ((TextView) getListView().getEmptyView()).setTextSize(18);
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Browse local or server files
        if (getArguments() != null && getArguments().containsKey("local"))
            browseLocalFiles = getArguments().getBoolean("local", true);

        headerTitle.setText(browseLocalFiles ? R.string.restore_files_title_local : R.string.restore_files_title_server);

        // Clearing first keeps entries from the previous source off screen while the new listing
        // loads.
        listItems.clear();
        listAdapter.notifyDataSetChanged();

        // Local listing runs on the UI thread. The SFTP listing needs a worker thread, because
        // network calls are not allowed on the main thread.
        if (browseLocalFiles)
            getLocalFiles();
        else
            new Thread(() -> getServerFiles()).start();
    }


    private void getServerFiles() {
        // Outside demo mode, a device with an address is needed to name the folder. Returning here
        // shows no overlay and leaves the list empty.
        if (!((MainActivity) getActivity()).isDemoMode() &&
                (((MainActivity) getActivity()).getConnectionService().getDevice() == null ||
                        ((MainActivity) getActivity()).getConnectionService().getDevice().getAddress() == null))
            return;

        // Filled here and handed to the list on the UI thread, which alone changes the list.
        ArrayList<Map.Entry<String, String>> serverItems = new ArrayList<>();
        try {
            // Show loader with progress bar
            uiHandler.post(() -> ((MainActivity) getActivity()).showBarOverlay());

            deviceMac = ((MainActivity) getActivity()).isDemoMode() ? "demo" : ((MainActivity) getActivity()).getConnectionService().getDevice().getAddress();

            ChannelSftp sftpChannel = null;
            Vector<ChannelSftp.LsEntry> files = null;
            try {
                sftpChannel = ((MainActivity) getActivity()).getBackupService().getConnectedSftpChannel();
                // Lists "<main path><deviceMac>/", the same prefix that each entry's remote path
                // gets below.
                files = sftpChannel.ls(((MainActivity)getActivity()).getBackupService().getMainFtpPath() + deviceMac + "/");
            } catch (JSchException | SftpException e) {
                uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.restore_server_files_listing_failed)));
                // Returning here still runs the outer finally, which posts an empty list and hides
                // the overlay.
                return;
            }
            finally {
                // The channel and its session are closed once the listing is done or has failed.
                // Only the returned vector is used after this point.
                if (sftpChannel != null) {
                    sftpChannel.disconnect();
                    try {
                        if (sftpChannel.getSession() != null)
                            sftpChannel.getSession().disconnect();
                    } catch (JSchException ignored) {}
                }
            }

            if (files != null) {
                for (ChannelSftp.LsEntry file : files) {
                    // Only names ending in the service's backup extension are kept. The value is
                    // the full remote path, which onListItemClick later passes to sftpChannel.get.
                    if (file.getFilename() != null && file.getFilename().endsWith(((MainActivity)getActivity()).getBackupService().getBackupFileNameExtension())) {
                        serverItems.add(new AbstractMap.SimpleEntry<>(file.getFilename(),
                                ((MainActivity)getActivity()).getBackupService().getMainFtpPath() + deviceMac + "/" + file.getFilename()));
                    }
                }
            }

            if (!serverItems.isEmpty())
                Collections.sort(serverItems, this);
            else {
                // Show no files message
                uiHandler.post(() -> InfoDialog.show(getActivity(), getString(R.string.restore_no_files), false));
            }
        }
        finally {
            // This runs on every path, including failures, so the overlay shown above is always
            // hidden. The listing replaces the list, so one run after another adds no duplicates.
            uiHandler.post(() -> {
                // The list is replaced rather than added to on the UI thread, so the adapter never
                // sees it change from the worker thread.
                listItems.clear();
                listItems.addAll(serverItems);
                listAdapter.notifyDataSetChanged();

                // Hide loader
                ((MainActivity) getActivity()).hideBarOverlay();
            });
        }
    }

    /**
     * Runs on the UI thread, so it fills listItems directly, then refreshes the adapter and hides
     * the overlay in its finally.
     */
    private void getLocalFiles() {
        Cursor cursor = null;

        try {
            try {
                String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};

                // The LIKE pattern "%" + extension matches display names ending in the extension.
                // The query orders by name, but the list is sorted again afterwards in descending
                // order.
                cursor = getActivity().getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
                        new String[]{"%" + ((MainActivity)getActivity()).getBackupService().getBackupFileNameExtension()},
                        MediaStore.Files.FileColumns.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    // Column 0 is the display name shown in the row. Column 1 is the file path
                    // that FileInputStream opens on a tap.
                    listItems.add(new AbstractMap.SimpleEntry<>(cursor.getString(0), cursor.getString(1)));
                }
            } catch (Exception e) {
                uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.restore_local_files_listing_failed)));
                // The return still reaches the outer finally, so the adapter is refreshed and the
                // overlay hidden.
                return;
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (!listItems.isEmpty())
                Collections.sort(listItems, this);
            else
                InfoDialog.show(getActivity(), getString(R.string.restore_no_files), false);
        }
        finally {
            listAdapter.notifyDataSetChanged();

            // Hide loader
            ((MainActivity)getActivity()).hideBarOverlay();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A user tap always starts a full read-and-restore. Only the retry dialogs below call in
        // with retry set.
        onListItemClick(position, false);
    }

    /**
     * With retry true the file is not read again: restoreBackup is called on what readBackupFile
     * loaded in the earlier run.
     */
    private void onListItemClick(int position, boolean retry) {
        if (!(getActivity() instanceof MainActivity))
            return;

        // Show loader with progress bar
        ((MainActivity) getActivity()).showBarOverlay();

        new Thread(() -> {
            try {
                // Try to open and read the backup file
                if (!retry) {
                    ChannelSftp sftpChannel = null;
                    InputStream inputStream = null;

                    if (browseLocalFiles) {
                        try {
                            // The header row is position 0, so list index = position - 1.
                            inputStream = new FileInputStream(listItems.get(position - 1).getValue());
                        }
                        catch (FileNotFoundException e) {
                            uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.backup_file_opening_failed)));
                            return;
                        }
                    }
                    else {
                        try {
                            sftpChannel = ((MainActivity) getActivity()).getBackupService().getConnectedSftpChannel();
                            inputStream = sftpChannel.get(listItems.get(position - 1).getValue());
                        } catch (JSchException | SftpException e) {
                            uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.backup_file_opening_failed)));
                            return;
                        }
                    }

                    // sftpChannel.get can yield no stream, and that case is handled like a failure
                    // to open.
                    if (inputStream == null) {
                        uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.backup_file_opening_failed)));
                        return;
                    }

                    byte[] b;

                    try {
                        // Getting file size. A stream reports only what it has at hand, so the
                        // size is just the buffer's first size and the file is read to its end.
                        int fileSize = inputStream.available();

                        // The size reported by available() only sets the starting capacity, which
                        // is never below 50000. Example: available() returns 0 and the file has
                        // 120000 bytes. The buffer starts at 50000, fills and doubles to 100000,
                        // fills and doubles to 200000, then takes the last 20000 bytes. read then
                        // returns -1 and the loop ends with totalReaded 120000.
                        byte[] inputBuffer = new byte[Math.max(fileSize, 50000)];
                        int totalReaded = 0;
                        int readed;

                        // A read with room left returns -1 at the end of the stream. The buffer
                        // grows whenever it fills, so the requested length is never 0 and the loop
                        // cannot stall on a zero-byte read.
                        while ((readed = inputStream.read(inputBuffer, totalReaded, inputBuffer.length - totalReaded)) > 0) {
                            totalReaded += readed;
                            // A full buffer grows, so a larger file is read whole
                            if (totalReaded == inputBuffer.length)
                                inputBuffer = Arrays.copyOf(inputBuffer, inputBuffer.length * 2);
                        }

                        // Copies exactly the bytes read, so the buffer's unused tail never reaches
                        // the parser.
                        b = new byte[totalReaded];
                        for (int i = 0; i < totalReaded; i++)
                            b[i] = inputBuffer[i];
                    }
                    catch (IOException e) {
                        uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.backup_file_opening_failed)));
                        return;
                    }
                    finally {
                        // Runs after a successful read and after an IOException. It closes the
                        // stream and, for a server file, the channel and its session.
                        try {
                            inputStream.close();
                        }
                        catch (IOException ignored) {}

                        if (sftpChannel != null) {
                            sftpChannel.disconnect();
                            try {
                                if (sftpChannel.getSession() != null)
                                    sftpChannel.getSession().disconnect();
                            } catch (JSchException ignored) {}
                        }
                    }

                    // The bytes are decoded with the platform default charset. A false result from
                    // readBackupFile stops the run before any restore.
                    if (!((MainActivity)getActivity()).getBackupService().readBackupFile(new String(b))) {
                        uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.backup_file_reading_failed)));
                        return;
                    }
                }

                // Demo mode stops after the file has been parsed and never calls restoreBackup.
                if (((MainActivity)getActivity()).isDemoMode()) {
                    uiHandler.post(() -> InfoDialog.show(getActivity(), "FILE CONTENT READING: OK", false));
                    return;
                }

                // Try to restore backup file
                Boolean restoreResult = ((MainActivity)getActivity()).getBackupService().restoreBackup();
                // restoreBackup has three results: null means partial success, false means
                // failure, true means success. Partial success always offers a retry. A failure
                // offers one only when this run was already a retry; a first failure gets a plain
                // warning.
                if (restoreResult == null) {
                    uiHandler.post(() -> DecisionDialog.show(getActivity(),
                            getText(R.string.restore_partial_success), "OK",
                            getString(R.string.restore_retry), null,
                            () -> onListItemClick(position, true)));
                }
                else if (!restoreResult) {
                    if (retry) {
                        uiHandler.post(() -> DecisionDialog.show(getActivity(),
                                getText(R.string.restore_failed),
                                "OK",
                                getString(R.string.restore_retry), null,
                                () -> onListItemClick(position, true)));
                    } else {
                        uiHandler.post(() -> WarningDialog.show(getActivity(), getString(R.string.restore_failed)));
                    }
                }
                else {
                    // Backup restoring successful
                    // Just go back
                    uiHandler.post(() -> InfoDialog.show(getActivity(), getString(R.string.restore_success), false,
                                    () -> ((MainActivity) getActivity()).onBackPressed()));
                }
            }
            finally {
                // Hide loader
                uiHandler.post(() -> ((MainActivity)getActivity()).hideBarOverlay());
            }
        }).start();
    }

    private void showBackupFileOpeningFailed() {
        WarningDialog.show(getActivity(), getString(R.string.backup_file_opening_failed));
    }

    /**
     * Sorts in reverse order of file name. Example: "b_2" comes before "b_10", which comes before
     * "a_9", since String.compareTo compares character by character.
     */
    @Override
    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
        return b.getKey().compareTo(a.getKey());
    }
}
