/*
 * Runs backup-file creation for the activity off the UI thread, shows a warning on any exception,
 * then hides the progress overlay on the UI thread whether or not it failed.
 */
package com.pelrevex.configuration;

import com.pelrevex.configuration.view.WarningDialog;

class BackupCreationTask implements Runnable {
  final MainActivity ma;

  BackupCreationTask(MainActivity mainActivity) {
    ma = mainActivity;
  }

  @Override
  public void run() {
    try {
      ma.backupService.createBackupFile();
    } catch (Exception e) {
      ma.runOnUiThread(() -> WarningDialog.show(ma, ma.getString(R.string.backup_failed)));
    }
    ma.runOnUiThread(() -> ma.hideBarOverlay());
  }
}
