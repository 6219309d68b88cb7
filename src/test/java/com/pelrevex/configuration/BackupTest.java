/*
 * Runs backup and restore end to end through the UI against host.mcu and the SFTP server at
 * host.sftp. The BACKUP template takes two values plus optional extra JSON, so each test writes a
 * file that differs from what the device holds, then checks the device's stored values after
 * restoring. Tests cover a local and server save, listing and restoring from either place, a file
 * opened from another app, a file that is no backup, and a partial restore followed by a retry.
 */
package com.pelrevex.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelrevex.configuration.model.settings.McuBackup;
import com.pelrevex.configuration.stubs.Host;
import com.pelrevex.configuration.view.BackupFilesListFragment;
import com.pelrevex.configuration.view.NameBackupDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BackupTest extends AppTest {

    /** A backup of the angle sensor centre and the EHR lowest hitch position, its control mode unknown. */
    private static final String BACKUP = "{\"angleSensor\":{\"centerPosition\":%d},"
            + "\"ehrControllerSettings\":{\"hitchLowestPosition\":%d,\"controlMode\":null}%s}";

    private static Path write(File file, String text) throws Exception {
        // Creates missing parent folders, since Documents may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /** Backup, restore, then "Local" or "Server": the backup list. */
    private void openList(String where) {
        menu(R.id.nav_backup);
        tap(activity.getString(R.string.restore));
        tap(where);
        waitForScreen(BackupFilesListFragment.class);
    }

    private void waitForDialog(int text, long ms) {
        // Also waits for the overlay to hide, so the dialog found is the final result and not one
        // shown while work goes on.
        runUntil(activity.getString(text), () -> !overlayShown() && dialogText().equals(activity.getString(text)), ms);
    }

    private void close() {
        tap(activity.getString(R.string.dialog_close));
    }

    /** Backup, then "backup": once the settings are read, the name dialog. */
    private void startBackup() {
        menu(R.id.nav_backup);
        tap(activity.getString(R.string.backup));
        runUntil("asked for a name", NameBackupDialog::isShown, 60000);
    }

    @Test
    public void backupWritesTheSettingsLocallyAndOnTheServer() throws Exception {
        assertTrue("SFTP port free", host.sftpUp(300000));
        connect(host.mcu);
        startBackup();
        // Cancelling closes the name dialog without a name, which must end the backup with no file
        // written.
        dialog().cancel();
        runUntil("backing out ends the backup", () -> !overlayShown(), 5000);
        assertEquals("", dialogText());
        // After a cancelled backup Documents may not even exist; either way it must hold no file.
        assertFalse(documents().exists() && documents().list().length > 0);

        startBackup();
        ((EditText) dialog().findViewById(R.id.comment)).setText("Before the season");
        tap(activity.getString(R.string.save));
        runUntil("backup done", () -> !overlayShown(), 60000);
        assertEquals("", dialogText());
        File[] files = documents().listFiles();
        assertEquals(1, files.length);
        // The dialog offers the device name, and saving without editing keeps that name in the
        // file name.
        assertTrue(files[0].getName().endsWith("_" + host.mcu.getName() + ".json"));
        McuBackup backup = new ObjectMapper().readValue(files[0], McuBackup.class);
        assertEquals("Before the season", backup.comment);
        assertEquals(host.mcu.getText("ZP"), String.valueOf(backup.angleSensor.centerPosition));
        assertEquals(host.mcu.getText("TX"), backup.tractorType);
        // The third digital input sits in the last byte of DX.
        assertNotNull(backup.mcu.digitalInputs.input3);
        // The server copy sits under /backups/ and the device address, and matches the local file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(files[0].toPath()),
                Files.readAllBytes(host.sftp.file("/backups/" + host.mcu.getAddress() + "/" + files[0].getName())));

        host.sftp.stop();
        startBackup();
        tap(activity.getString(R.string.save));
        // With the server stopped, the upload fails and the failure dialog shows.
        waitForDialog(R.string.backup_failed, 60000);
    }

    @Test
    public void restoresALocalBackup() throws Exception {
        connect(host.mcu);
        openList("Local");
        // With no local backup yet, the list reports that there are no files.
        waitForDialog(R.string.restore_no_files, 5000);
        close();
        activity.onBackPressed();
        Host.run(300);

        // Offsetting from the stored values makes the backup differ from the device, so the
        // restore has to write.
        int center = stored("ZP") + 100;
        int lowest = stored("EL") + 5;
        // Only the first digital input, as read from a device that answers one input byte.
        write(new File(documents(), "backup_2024-05-06-07-08-09_Stand-in.json"), String.format(BACKUP, center, lowest,
                ",\"mcu\":{\"digitalInputs\":{\"input1\":{\"action\":\"PRESSURE_SWITCH\",\"activeStateOnHighLevel\":true,\"scaleFactor\":100}}}"));
        openList("Local");
        runUntil("file listed", () -> screenText().contains("2024-05-06-07-08-09 | Stand-in"), 5000);
        tap("2024-05-06-07-08-09");
        waitForDialog(R.string.restore_success, 60000);
        assertEquals(center, stored("ZP"));
        assertEquals(lowest, stored("EL"));
        // The restored first input is checked in the first byte of DX.
        assertEquals((byte) 0x90, host.mcu.get("DX")[0]);
    }

    @Test
    public void restoresABackupFromTheServer() throws Exception {
        assertTrue("SFTP port free", host.sftpUp(300000));
        connect(host.mcu);
        int center = stored("ZP") - 100;
        // A long comment: the file is larger than 50000 bytes.
        write(host.sftp.file("/backups/" + host.mcu.getAddress() + "/backup_2024-05-06-07-08-09_Stand-in.json").toFile(),
                String.format(BACKUP, center, stored("EL"), ",\"comment\":\"" + "Set up for the new plough. ".repeat(2000) + "\""));
        openList("Server");
        host.controller.pause().resume(); // away and back while the server is listed
        runUntil("file listed", () -> screenText().contains("2024-05-06-07-08-09 | Stand-in"), 20000);
        runUntil("listed", () -> !overlayShown(), 20000);
        // Gives a late second listing time to finish before entries are counted.
        Host.run(1000);
        // The first and last positions agree only when the entry appears once, which catches a
        // duplicate added by the listing after the resume.
        assertEquals(screenText().indexOf("2024-05-06-07-08-09"), screenText().lastIndexOf("2024-05-06-07-08-09"));
        tap("2024-05-06-07-08-09");
        waitForDialog(R.string.restore_success, 60000);
        assertEquals(center, stored("ZP"));
        close();

        // Once the server stops, listing must fail with its own message.
        host.sftp.stop();
        openList("Server");
        waitForDialog(R.string.restore_server_files_listing_failed, 20000);
    }

    @Test
    public void restoresAnOpenedBackupFileOnceConnected() throws Exception {
        int center = stored("ZP") + 50;
        // The empty third slot gives a backup with just the two groups.
        byte[] backup = String.format(BACKUP, center, stored("EL"), "").getBytes(StandardCharsets.UTF_8);
        // A mail attachment: its stream has the first bytes at hand, the rest comes later.
        Uri attachment = Uri.parse("content://mail/attachments/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(attachment, () -> new SequenceInputStream(
                new ByteArrayInputStream(backup, 0, 20), new ByteArrayInputStream(backup, 20, backup.length - 20)));
        // Opened before any device is connected: the file is read at start and kept until a device
        // connects.
        activity = host.start(new Intent(Intent.ACTION_VIEW, attachment));
        waitForDialog(R.string.restore_connect_device_info, 5000);
        close();
        host.controller.pause().resume(); // away and back: the file is not read again
        Host.run(300);
        assertEquals("", dialogText());
        connect(host.mcu);
        // Connecting starts the pending restore without further taps.
        waitForDialog(R.string.restore_success, 60000);
        assertEquals(center, stored("ZP"));
        close();

        // Opened again while the app runs: the new window shows its dialog.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, attachment)).setup();
        try {
            waitForDialog(R.string.restore_connect_device_info, 5000);
            // The dialog's base context must be the second activity, not the first one, which is
            // still running.
            assertSame(second.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
        } finally {
            second.pause().stop().destroy();
        }

        // Text that is not JSON makes reading fail, and closing that dialog finishes the activity.
        Path file = write(new File(documents(), "mail.json"), "Dear customer,");
        activity = host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.toFile())));
        waitForDialog(R.string.backup_file_reading_failed, 5000);
        close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partialRestoreRetriesOnlyWhatIsLeft() throws Exception {
        connect(host.mcu);
        int center = stored("ZP") + 100;
        // A frame id that is not hex fails the vehicle speed group; the angle sensor is written.
        write(new File(documents(), "backup_2024-05-06-07-08-09_Stand-in.json"), String.format(BACKUP, center,
                stored("EL"), ",\"canBus\":{\"vehicleSpeed\":{\"frameId\":\"speed\"}}"));
        openList("Local");
        runUntil("file listed", () -> screenText().contains("2024-05-06-07-08-09"), 5000);
        tap("2024-05-06-07-08-09");
        waitForDialog(R.string.restore_partial_success, 60000);
        // The angle sensor group was written even though the vehicle speed group failed.
        assertEquals(center, stored("ZP"));

        // Changed on the device meanwhile: the retry leaves the written group alone.
        host.mcu.set("ZP", "1999");
        tap(activity.getString(R.string.restore_retry));
        // Only the failing group is left, so the restore fails outright and ZP keeps the value set
        // on the device.
        waitForDialog(R.string.restore_failed, 60000);
        assertEquals(1999, stored("ZP"));
        // The retry button stays on the failure dialog, so the user can try again.
        assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.restore_retry)));
    }
}
