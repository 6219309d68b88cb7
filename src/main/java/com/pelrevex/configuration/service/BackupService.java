/*
 * Reads the connected device's settings into an McuBackup, serialises it with Jackson, and stores
 * the same bytes in the public Documents folder and on an SFTP server. In the other direction it
 * parses backup JSON and writes it to the device through SettingsReaderWriter. createBackupFile
 * blocks its worker thread while the name dialog runs on the UI thread; two latches coordinate the
 * threads. readBackupFile must run before restoreBackup, and the volatile field lets the restoring
 * thread see what another thread parsed. Both directions share one SettingsReaderWriter, built on
 * the activity's connection service at construction.
 */
package com.pelrevex.configuration.service;

import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.settings.McuBackup;
import com.pelrevex.configuration.tools.SettingsReaderWriter;
import com.pelrevex.configuration.view.NameBackupDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Backs up all MCU settings to a JSON file, kept in the shared Documents folder and uploaded to
 * the SFTP server under the device's folder, and restores a parsed backup file to the device. The
 * server's address and account are in res/values/backup_server.xml.
 *
 * File names are prefix + time stamp + "_" + the name the user gives (NameBackupDialog) +
 * extension, so the backup list shows the time and the name, newest first.
 */
public class BackupService {

    /**
     * Milliseconds, used for both the session connect and the channel connect.
     */
    private static final int SFTP_TIMEOUT = 10000;

    private final MainActivity activity;
    private final SettingsReaderWriter settingsReaderWriter;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The backup read by readBackupFile. restoreBackup clears each group it wrote in full, so a
     * retry writes only what is left.
     */
    private volatile McuBackup backup = null;

    public BackupService(MainActivity activity) {
        this.activity = activity;
        settingsReaderWriter = new SettingsReaderWriter(activity.getConnectionService());
    }

    public String getBackupFileNamePrefix() {
        return "backup_";
    }

    public String getBackupFileNameExtension() {
        return ".json";
    }

    public String getMainFtpPath() {
        return activity.getString(R.string.sftp_main_path);
    }

    /**
     * Runs on a worker thread: reads every setting from the device, asks the user for the backup's
     * name and comment, saves the file locally and uploads it. Any failure is thrown to the
     * caller, which shows the warning.
     */
    public void createBackupFile() throws Exception {
        int fwMajor = activity.getFirmwareVersionMajor();
        int fwMinor = activity.getFirmwareVersionMinor();
        boolean demo = activity.isDemoMode();
        // In demo mode no device is queried: both values are the literal "demo", so the server
        // folder is the main path followed by demo.
        String deviceMac = demo ? "demo" : activity.getConnectionService().getDevice().getAddress();
        String deviceName = demo ? "demo" : activity.getConnectionService().getDevice().getName();

        McuBackup b = new McuBackup();
        if (!settingsReaderWriter.readMcuSettings(b, fwMajor)) {
            throw new IOException("Reading settings failed");
        }
        // No serial number command exists, so the device address identifies the MCU.
        b.serialNumber = deviceMac;
        // A negative major version stores null. Otherwise major 3 with minor 12 gives "3.12".
        b.mcuSoftwareVersion = fwMajor >= 0 ? fwMajor + "." + fwMinor : null;
        b.configurationAppSoftwareVersion = activity.getVersion();

        // The user names the backup (the device name is offered) and may add a comment. Backing
        // out of the dialog ends the backup with nothing saved.
        String[] details = new String[2];
        // asked opens once the dialog has been shown, so the polling below checks isShown only
        // after the dialog exists. named opens when the user confirms.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch named = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            NameBackupDialog.show(activity, deviceName, (name, comment) -> {
                details[0] = name;
                details[1] = comment;
                named.countDown();
            });
            asked.countDown();
        });
        asked.await();
        // Polls every 100 ms. Once the dialog is no longer shown, it waits 500 ms more for a
        // confirmation still on its way, then treats the dialog as cancelled and returns with no
        // file written.
        while (!named.await(100, TimeUnit.MILLISECONDS)) {
            if (!NameBackupDialog.isShown() && !named.await(500, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
        b.comment = details[1];
        byte[] content = objectMapper.writeValueAsBytes(b);
        // The US locale keeps the time stamp digits ASCII. A backup named Tractor becomes backup_,
        // the yyyy-MM-dd-HH-mm-ss stamp, then _Tractor.json, so names sort by time as plain
        // strings.
        String fileName = getBackupFileNamePrefix() + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date())
                + "_" + details[0] + getBackupFileNameExtension();

        // Local copy in shared storage, indexed so the local backup list finds it.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // No callback is passed, so the method does not wait for the scan to finish.
        MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, null, null);

        // Server copy, in the folder the server backup list reads.
        ChannelSftp channel = getConnectedSftpChannel();
        try {
            String folder = getMainFtpPath() + deviceMac;
            try {
                // stat throws when the device folder is missing, and that exception is the signal
                // to create it. mkdir creates a single level, so the main path must already exist
                // on the server.
                channel.stat(folder);
            } catch (SftpException e) {
                channel.mkdir(folder);
            }
            // The upload streams the same bytes that were written locally, so both copies are
            // identical.
            channel.put(new ByteArrayInputStream(content), folder + "/" + fileName);
        } finally {
            // Channel and session are closed on every path, including a failed upload.
            channel.disconnect();
            channel.getSession().disconnect();
        }
    }

    /**
     * Parses a backup file and keeps it for restoreBackup. False when the text is no backup.
     */
    public boolean readBackupFile(String json) {
        // Cleared first so a failed parse never leaves an older backup behind for restoreBackup.
        backup = null;
        try {
            backup = objectMapper.readValue(json, McuBackup.class);
        } catch (Exception e) {
            return false;
        }
        // readValue returns null for the JSON literal null, which also counts as no backup.
        return backup != null;
    }

    /**
     * Writes the parsed backup to the device, skipping groups the device already holds. True on
     * success, null when only part was written (a retry writes the rest), false on failure or when
     * no backup was read or the current settings cannot be read.
     */
    public Boolean restoreBackup() {
        McuBackup b = backup;
        if (b == null) {
            return false;
        }
        try {
            int fwMajor = activity.getFirmwareVersionMajor();
            McuBackup current = new McuBackup();
            if (!settingsReaderWriter.readMcuSettings(current, fwMajor)) {
                return false;
            }
            // The current settings go with the backup so the writer can skip groups whose values
            // already match. Its Boolean, including null for a partial write, is returned as is.
            return settingsReaderWriter.writeMcuSettings(b, current, fwMajor);
        } catch (RuntimeException e) {
            // The callers' threads have no catch, so an error here would end the app.
            return false;
        }
    }

    /**
     * The caller disconnects the channel and its session.
     */
    public ChannelSftp getConnectedSftpChannel() throws JSchException {
        Resources r = activity.getResources();
        Session session = new JSch().getSession(
                r.getString(R.string.sftp_user), r.getString(R.string.sftp_host), r.getInteger(R.integer.sftp_port));
        session.setPassword(r.getString(R.string.sftp_password));
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(SFTP_TIMEOUT);
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(SFTP_TIMEOUT);
            return channel;
        } catch (JSchException e) {
            // Closes the session when the channel fails to open, so on this failure the caller has
            // nothing to disconnect.
            session.disconnect();
            throw e;
        }
    }
}
