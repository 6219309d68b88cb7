/*
 * Hosts a drawer menu, a toolbar with connection status plus disconnect and emergency-stop
 * buttons, and one fragment frame whose content launchFragment swaps using the fragments Views
 * supplies. A serial listener built here retitles the toolbar on link events, asks an MCU device
 * for its firmware version after connecting, steps back on errors, and starts a watchdog when the
 * link drops unasked. A backup file opened through the launch intent is parsed on resume and kept
 * pending until an MCU device connects and reports its version. It is then restored on a worker
 * thread behind the progress overlay. Back presses and menu picks confirm before leaving drive or
 * unsaved views.
 */
package com.pelrevex.configuration;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.pelrevex.configuration.model.PelreVexDeviceType;
import com.pelrevex.configuration.model.Message;
import com.pelrevex.configuration.model.SerialListener;
import com.pelrevex.configuration.model.SettingsView;
import com.pelrevex.configuration.model.ValueData;
import com.pelrevex.configuration.service.BackupService;
import com.pelrevex.configuration.service.ConnectionService;
import com.pelrevex.configuration.tools.DataSaver;
import com.pelrevex.configuration.view.BluetoothDevicesFragment;
import com.pelrevex.configuration.view.BrakeDriveFragment;
import com.pelrevex.configuration.view.ClutchDriveFragment;
import com.pelrevex.configuration.view.ConfirmDialog;
import com.pelrevex.configuration.view.DecisionDialog;
import com.pelrevex.configuration.view.EhrControllerSettingsFragment;
import com.pelrevex.configuration.view.InfoDialog;
import com.pelrevex.configuration.view.SelectorFragment;
import com.pelrevex.configuration.view.TransmissionDriveFragment;
import com.pelrevex.configuration.view.Views;
import com.pelrevex.configuration.view.VirtualControllerFragment;
import com.pelrevex.configuration.view.WarningDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity
    extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener {

  /**
   * Passed with the storage permission request; a result with this code and a granted first entry
   * opens the backup dialog.
   */
  private static final int BACKUP_AND_RESTORE_PERMISSION_REQUEST_CODE = 10345;

  /**
   * Creates the service on first use and attaches the serial listener to it; onCreate runs the
   * same null check, so the listener is added once whichever path creates the service first.
   */
  public ConnectionService getConnectionService() {
    if (connectionService == null) {
      connectionService = new ConnectionService(this);
      connectionService.addListener(createSerialEventsListener());
    }
    return connectionService;
  }

  /**
   * Created here only if still null; onCreate replaces any earlier instance with a new one.
   */
  public BackupService getBackupService() {
    if (backupService == null) {
      backupService = new BackupService(this);
    }
    return backupService;
  }

  public boolean isDemoMode() {
    return demoMode;
  }

  public void disableDemoMode() {
    demoMode = false;
  }

  /**
   * Looked up on each call; onBackPressed uses it to move the frame back to y=0 when it closes the
   * keyboard.
   */
  public FrameLayout getFragmentFrame() {
    return findViewById(R.id.fragment_frame);
  }

  public NumericKeyboard getNumericKeyboard() {
    return numericKeyboard;
  }

  private DrawerLayout drawer;
  private NavigationView navigationView;

  private FrameLayout progressBarOverlay;

  private ConnectionService connectionService;
  /**
   * Package-private so BackupCreationTask can reach it through its activity reference without the
   * getter.
   */
  BackupService backupService;

  private ImageButton disconnect;
  private Button emergencyStop;

  /**
   * Stays null until setDeviceType is called; only MCU enables the backup menu item, the firmware
   * version request, the version label and the restore of an opened backup.
   */
  private PelreVexDeviceType deviceType = null;

  /**
   * Set only by the demo menu item while the devices list is shown; it picks the demo title on
   * connect and keeps an opened backup file from being held for restore.
   */
  private boolean demoMode = false;

  public void setDeviceType(PelreVexDeviceType deviceType) {
    this.deviceType = deviceType;
  }

  /**
   * True while a parsed backup file waits for a device; restoreBackupFileIfOpened clears it once
   * it gets past its device-type and connecting checks, whether or not it then restores.
   */
  private boolean waitingForDeviceForRestoreOpenedBackup = false;
  /**
   * Set right before a confirmed user disconnect so onDisconnect skips the watchdog and the forced
   * back step; onDisconnect resets it when it consumes it.
   */
  private boolean userRequestedDisconnect = false;

  /**
   * Sent as the version request and compared with each incoming message's command in onRead.
   */
  private final String firmwareVersionCommand = "FV";
  /**
   * -1 marks an unknown version; both parts are reset when connecting and before each request, and
   * set from a two-byte reply.
   */
  private int firmwareVersionMajor = -1;
  private int firmwareVersionMinor = -1;
  /**
   * The device label text as first read from the selectedDevice view, kept so the version suffix
   * replaces itself instead of piling up; launchFragment clears it for each new fragment.
   */
  private String selectedDeviceName = null;

  public int getFirmwareVersionMajor() {
    return firmwareVersionMajor;
  }

  public int getFirmwareVersionMinor() {
    return firmwareVersionMinor;
  }

  /**
   * Writes the cached base label plus " vMAJOR.MINOR" into the fragment's selectedDevice view,
   * only for an MCU device with both version parts known and the view present. Example: label
   * "Pump" with version 2.7 becomes "Pump v2.7"; a second call reuses the cached "Pump", so the
   * text stays "Pump v2.7" rather than growing. A null label text gives an empty base, so only "
   * v2.7" shows.
   */
  private void setFirmwareVersionText(Fragment fragment) {
    if (PelreVexDeviceType.MCU == deviceType
        && firmwareVersionMajor >= 0
        && firmwareVersionMinor >= 0
        && fragment != null
        && fragment.getView() != null
        && fragment.getView().findViewById(R.id.selectedDevice) != null) {
      if (selectedDeviceName == null) {
        selectedDeviceName =
            ((TextView) fragment.getView().findViewById(R.id.selectedDevice)).getText() != null
                ? ((TextView) fragment.getView().findViewById(R.id.selectedDevice))
                    .getText()
                    .toString()
                : "";
      }
      ((TextView) fragment.getView().findViewById(R.id.selectedDevice))
          .setText(
              selectedDeviceName
                  + String.format(" v%d.%d", firmwareVersionMajor, firmwareVersionMinor));
    }
  }

  private NumericKeyboard numericKeyboard;

  /**
   * Builds the toolbar, drawer toggle and buttons, starts in the disconnected state with menu
   * items disabled, creates the services and opens the devices list; the intent's backup file is
   * handled later, in onResume.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTheme(R.style.AppTheme_NoActionBar);
    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    drawer = findViewById(R.id.drawer_layout);
    // The toggle ties opening and closing the drawer to the toolbar's navigation button; syncState
    // below matches its icon to the drawer's current state.
    ActionBarDrawerToggle toggle =
        new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.setDrawerListener(toggle);
    toggle.syncState();

    progressBarOverlay = findViewById(R.id.progressBarOverlay);

    disconnect = findViewById(R.id.disconnect);
    disconnect.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onUserDisconnectRequest();
          }
        });

    emergencyStop = findViewById(R.id.emergencyStopToolbar);
    emergencyStop.setVisibility(View.GONE);
    // Stops the virtual controller's requests and greys the button but leaves it visible; a later
    // showEmergencyStop(true) turns it red again.
    emergencyStop.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ((VirtualControllerFragment) Views.VIRTUAL_CONTROLLER.getFragment())
                .stopSendingRequests();
            emergencyStop.setBackground(getResources().getDrawable(R.drawable.button_gray));
          }
        });

    navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // Set app version
    if (navigationView.getHeaderCount() > 0
        && navigationView.getHeaderView(navigationView.getHeaderCount() - 1).findViewById(R.id.appVersion)
            != null) {
      ((TextView)
              navigationView.getHeaderView(navigationView.getHeaderCount() - 1).findViewById(R.id.appVersion))
          .setText(getVersionInfo());
    }

    numericKeyboard = findViewById(R.id.numeric_keyboard);
    // Hidden until a view shows it; onBackPressed hides it again and restores the fragment frame's
    // position.
    numericKeyboard.setVisibility(View.GONE);

    getSupportFragmentManager().addOnBackStackChangedListener(this);

    // With false, every item except demo mode is disabled, while the demo-mode item is enabled and
    // visible.
    enableMenuItems(false);
    setTitleText(R.string.status_disconnected, R.color.colorSendText);
    disconnect.setImageDrawable(getDrawable(R.drawable.ic_disconnected));

    // Same creation as in getConnectionService, so the listener is attached once even if the
    // getter ran first.
    if (connectionService == null) {
      connectionService = new ConnectionService(this);
      connectionService.addListener(createSerialEventsListener());
    }
    backupService = new BackupService(this);

    launchFragment(Views.DEVICES);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The service is created in onCreate, so it exists here; destroying the activity drops any
    // open link.
    connectionService.disconnect();
  }

  /**
   * Showing resets the background to red, undoing the grey left by an earlier emergency-stop
   * press; hiding leaves the background as it is.
   */
  public void showEmergencyStop(boolean show) {
    if (show) {
      emergencyStop.setBackground(getResources().getDrawable(R.drawable.button_red));
    }
    emergencyStop.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public String getVersionInfo() {
    return "Version: " + this.getVersion();
  }

  /**
   * Reads this package's versionName; a failed lookup returns an empty string, so getVersionInfo
   * gives "Version: ".
   */
  public String getVersion() {
    try {
      return getApplicationContext()
          .getPackageManager()
          .getPackageInfo(getApplicationContext().getPackageName(), 0)
          .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /**
   * Changes color and sets text for the toolbar title.
   * @param stringId Text id.
   * @param colorId Color id.
   */
  private void setTitleText(int stringId, int colorId) {
    // One span covers the whole text, exclusive at both ends, so the title is drawn entirely in
    // the given color.
    SpannableStringBuilder coloredString = new SpannableStringBuilder(getString(stringId));
    coloredString.setSpan(
            new ForegroundColorSpan(getResources().getColor(colorId)),
            0,
            coloredString.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    setTitle(coloredString);
  }

  /**
   * Listener of serial port.
   */
  private SerialListener createSerialEventsListener() {
    // Each listener owns a single-thread executor, so watchdog tasks from repeated drops run one
    // after another, never at the same time.
    return new SerialListener() {
      private ExecutorService stateMonitoringThread = Executors.newSingleThreadExecutor();

      @Override
      public void onConnecting() {
        // The previous device's version is dropped before the new screen is labelled.
        firmwareVersionMajor = -1;
        firmwareVersionMinor = -1;
        setTitleText(R.string.status_connecting, R.color.colorStatusText);
        disconnect.setImageDrawable(getDrawable(R.drawable.ic_disconnected));
      }

      @Override
      public void onConnect() {
        // The title shows the demo variant when demo mode was chosen before connecting.
        setTitleText(
            demoMode ? R.string.status_connected_demo : R.string.status_connected,
            R.color.colorReceiveText);
        disconnect.setImageDrawable(getDrawable(R.drawable.ic_connected));
        // Sends "FV" only for an MCU device; the reply is handled later in onRead.
        requestDeviceFirmwareVersion();
      }

      @Override
      public void onConnectError(Exception e) {
        // After a failed attempt the link is dropped explicitly, then the screen steps back unless
        // the devices list is shown.
        setTitleText(R.string.status_connection_failed, R.color.colorStatusText);
        connectionService.disconnect();
        goBackIfNotOnDevicesList();
      }

      @Override
      public void onError(Exception e) {
        goBackIfNotOnDevicesList();
      }

      @Override
      public void onDisconnect() {
        setTitleText(R.string.status_disconnected, R.color.colorSendText);
        disconnect.setImageDrawable(getDrawable(R.drawable.ic_disconnected));
        // A user-asked disconnect consumes the flag and skips both the watchdog and the forced
        // back step, so only the next unasked drop is watched.
        if (userRequestedDisconnect) {
          userRequestedDisconnect = false;
          return;
        }
        // Watchdog for a drop the user did not ask for. It polls every 500 ms, and if the link is
        // neither connected nor connecting for more than 5000 ms, it shows the devices list and
        // forces a disconnect. With 500 ms steps, the first check past the limit comes at about
        // 5.5 s. A reconnect inside that window ends the loop with no action.
        stateMonitoringThread.execute(new Runnable() {
          private final long disconnectedSinceTimeout = 5000;
          private long disconnectedSince;
          @Override
          public void run() {
            // Timing starts when the task begins to run, not when the drop was reported, so a task
            // queued behind another gets a fresh 5000 ms window.
            disconnectedSince = System.currentTimeMillis();
            // Checked before the first sleep, so a link that is already connected or connecting
            // when the task starts ends it at once.
            while (!connectionService.isConnected() && !connectionService.isConnecting()) {
              try {
                Thread.sleep(500);
              } catch (InterruptedException e) {
              }
              if (System.currentTimeMillis() - disconnectedSince > disconnectedSinceTimeout) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
                // Only a fragment other than the devices list triggers the switch, and the launch
                // is posted to the UI thread because this runs on the executor's thread.
                if (shown != null && !(shown instanceof BluetoothDevicesFragment)) {
                  runOnUiThread(() -> launchFragment(Views.DEVICES));
                }
                // The disconnect is skipped when the service already reports disconnected; the
                // loop ends after this single pass either way.
                if (!connectionService.isDisconnected()) connectionService.disconnect();
                break;
              }
            }
          }
        });

        // Back from opened view.
        if (getSupportFragmentManager() == null
            || getSupportFragmentManager().findFragmentById(R.id.fragment_frame) == null) {
          return;
        }
        // A fragment class that maps to no view gives null and skips the back step; children of
        // either configuration view and the virtual controller view are popped once, and the user
        // is told the device is not connected.
        Views activeView =
            Views.getByFragmentClass(
                getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass());
        if (activeView != null
            && (activeView.isChild(Views.CONFIGURATION_LA)
            || activeView.isChild(Views.CONFIGURATION_MCU)
            || (activeView.getMenuItemIdentifier() != null
            && activeView.getMenuItemIdentifier() == R.id.nav_virtual_controller))) {
          onBackPressed();
          InfoDialog.show(MainActivity.this, getText(R.string.not_connected), false);
        }
      }

      @Override
      public void onRead(Message message) {
        // The reply to "FV" carries major and minor as its two value bytes. They are read
        // unsigned, so 0xFF gives 255 and not -1. Any other length (the fuel-level calibration
        // shares the command) is ignored, which leaves the version as it was.
        if (firmwareVersionCommand.equals(message.command)) {
          if (message.valueBytes == null || message.valueBytes.length != 2) {
            return;
          }
          firmwareVersionMajor = message.valueBytes[0] & 0xFF;
          firmwareVersionMinor = message.valueBytes[1] & 0xFF;
          // The connection is up and the version the restore needs is known.
          restoreBackupFileIfOpened(true);
          // The label is refreshed on the fragment now in the frame, because the version can
          // arrive after that fragment was launched.
          if (getSupportFragmentManager().findFragmentById(R.id.fragment_frame) != null) {
            setFirmwareVersionText(
                    getSupportFragmentManager().findFragmentById(R.id.fragment_frame));
          }
        }
      }

      // Can be called from the watchdog thread, so the back press is posted to the UI thread. It is
      // queued there even when called on it, since a listener call holds the listeners' lock that
      // the disconnect of the back press waits for.
      private void goBackIfNotOnDevicesList() {
        // With no fragment in the frame there is nothing to step back from.
        if (getSupportFragmentManager() == null
            || getSupportFragmentManager().findFragmentById(R.id.fragment_frame) == null) {
          return;
        }
        Views activeView =
            Views.getByFragmentClass(
                getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass());
        // A fragment whose class maps to no view gives null, which is not DEVICES, so it also gets
        // the back press.
        if (activeView != Views.DEVICES) {
          drawer.post(
              new Runnable() {
                @Override
                public void run() {
                  onBackPressed();
                }
              });
        }
      }
    };
  }

  /**
   * @param fragmentId Id of fragment to show.
   * @return True if fragment launched.
   */
  public boolean launchFragment(Views fragmentId) {
    // Launches with null arguments, which the two-argument form sets on the fragment.
    return launchFragment(fragmentId, null);
  }

  /**
   * @param fragmentId Id of fragment to show.
   * @param arguments Arguments of fragment.
   * @return True if fragment launched.
   */
  public boolean launchFragment(final Views fragmentId, Bundle arguments) {
    // A null view launches nothing and returns false; onBackPressed and onNavigationItemSelected
    // act on that result when their lookup yields no view.
    if (fragmentId == null) {
      return false;
    }
    // The bottom controller starts closing first, animating the frame's weight back to 0 before
    // the new view is committed.
    if (isShowingVirtualControllerOnBottom()) {
      showOrHideVirtualControllerAtBottom();
    }
    // Requests one back-stack pop per counted fragment beyond the first; with three fragments i
    // runs 2 then 1, so two pops are requested.
    for (int i = getFragmentsCount() - 1; i > 0; i--) {
      getSupportFragmentManager().popBackStack();
    }
    // Arguments go onto the fragment before the transaction is committed; the one-argument launch
    // passes null here.
    fragmentId.getFragment().setArguments(arguments);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // The virtual controller is added over the current fragment instead of replacing it, which
    // leaves two fragments so onBackPressed removes only the controller.
    if (fragmentId == Views.VIRTUAL_CONTROLLER) {
      ft.add(R.id.fragment_frame, fragmentId.getFragment());
    } else {
      ft.replace(R.id.fragment_frame, fragmentId.getFragment());
    }
    // Cleared before commit so the commit callback reads the base name afresh from the new
    // fragment's label.
    selectedDeviceName = null;
    // Runs after the transaction has been executed; setFirmwareVersionText itself skips a fragment
    // with no view yet, and the controller's top bar is shown when it fills the main frame.
    ft.runOnCommit(new Runnable() {
      @Override
      public void run() {
        setFirmwareVersionText(fragmentId.getFragment());
        if (fragmentId == Views.VIRTUAL_CONTROLLER) {
          ((VirtualControllerFragment)Views.VIRTUAL_CONTROLLER.getFragment()).setTopBarVisible(true);
        }
      }
    });
    // Allowing state loss lets the commit go through even after the activity's state was saved,
    // instead of throwing.
    ft.commitAllowingStateLoss();

    // A view with no menu identifier unchecks every drawer item.
    setCheckedMenuItem(fragmentId.getMenuItemIdentifier());

    return true;
  }

  /**
   * The main frame's layout weight doubles as the flag: any weight above 0 counts as the
   * controller being shown in the bottom frame.
   */
  private boolean isShowingVirtualControllerOnBottom() {
    return ((LinearLayout.LayoutParams)findViewById(R.id.fragment_frame).getLayoutParams()).weight > 0;
  }

  /**
   * Toggles the bottom controller by animating the main frame's weight linearly over 300 ms:
   * closing goes to 0 and then removes the controller fragment, opening places it in the bottom
   * frame with its top bar hidden and goes to 0.5.
   */
  public void showOrHideVirtualControllerAtBottom() {
    if (isShowingVirtualControllerOnBottom()) {
      // The drawer's controller item is shown while the bottom controller is closed and hidden
      // while it is open.
      setVirtualControllerMenuItemVisible(true);

      ValueAnimator weightAnim = ValueAnimator.ofFloat(((LinearLayout.LayoutParams)findViewById(R.id.fragment_frame).getLayoutParams()).weight, 0);
      weightAnim.setDuration(300);
      weightAnim.setInterpolator(new LinearInterpolator());
      weightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          ((LinearLayout.LayoutParams)findViewById(R.id.fragment_frame).getLayoutParams()).weight = (Float) animation.getAnimatedValue();
          findViewById(R.id.fragment_frame).requestLayout();
        }
      });

      // The fragment is removed only when the animation ends, after the weight has reached 0.
      weightAnim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Remove from bottom.
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          ft.remove(Views.VIRTUAL_CONTROLLER.getFragment());
          ft.commitAllowingStateLoss();
        }
      });
      weightAnim.start();

    } else {
      setVirtualControllerMenuItemVisible(false);

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.bottom_virtual_controller_frame, Views.VIRTUAL_CONTROLLER.getFragment());
      ft.runOnCommit(new Runnable() {
        @Override
        public void run() {
          ((VirtualControllerFragment)Views.VIRTUAL_CONTROLLER.getFragment()).setTopBarVisible(false);
        }
      });
      ft.commitAllowingStateLoss();

      // Animate.
      ValueAnimator weightAnim = ValueAnimator.ofFloat(((LinearLayout.LayoutParams)findViewById(R.id.fragment_frame).getLayoutParams()).weight, 0.5f);
      weightAnim.setDuration(300);
      weightAnim.setInterpolator(new LinearInterpolator());
      weightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          ((LinearLayout.LayoutParams)findViewById(R.id.fragment_frame).getLayoutParams()).weight = (Float) animation.getAnimatedValue();
          findViewById(R.id.fragment_frame).requestLayout();
        }
      });
      weightAnim.start();
    }
  }

  /**
   * Example: with enable true and an MCU device, the demo item is hidden and disabled while every
   * other item, backup included, is enabled; with a non-MCU device the backup item stays disabled.
   */
  public void enableMenuItems(boolean enable) {
    for (int i = 0; i < navigationView.getMenu().size(); i++) {
      if (navigationView.getMenu().getItem(i).getItemId() == R.id.nav_demo_mode) {
        navigationView.getMenu().getItem(i).setEnabled(!enable);
        navigationView.getMenu().getItem(i).setVisible(!enable);
      } else if (navigationView.getMenu().getItem(i).getItemId() == R.id.nav_backup) {
        navigationView.getMenu().getItem(i).setEnabled(enable && PelreVexDeviceType.MCU == deviceType);
      } else {
        navigationView.getMenu().getItem(i).setEnabled(enable);
      }
    }
  }

  public void setLiveViewMenuItemVisible(boolean visible) {
    setMenuItemVisible(Views.LIVE_VIEW_LA.getMenuItemIdentifier(), visible);
  }

  public void setVirtualControllerMenuItemVisible(boolean visible) {
    setMenuItemVisible(Views.VIRTUAL_CONTROLLER.getMenuItemIdentifier(), visible);
  }

  /**
   * Stops at the first item with the id; an id with no item changes nothing.
   */
  private void setMenuItemVisible(int id, boolean visible) {
    for (int i = 0; i < navigationView.getMenu().size(); i++) {
      if (navigationView.getMenu().getItem(i).getItemId() == id) {
        navigationView.getMenu().getItem(i).setVisible(visible);
        break;
      }
    }
  }

  /**
   * A non-null id is looked up with findItem and checked; null unchecks each top-level item
   * instead.
   */
  private void setCheckedMenuItem(Integer menuItemIdentifier) {
    if (menuItemIdentifier != null) {
      navigationView.getMenu().findItem(menuItemIdentifier).setChecked(true);
    } else {
      for (int i = 0; i < navigationView.getMenu().size(); i++) {
        navigationView.getMenu().getItem(i).setChecked(false);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The intent data is checked on every resume, not only at creation; a handled file's data is
    // cleared.
    handleBackupFileIfAny();
  }

  /**
   * Opens the intent's URI, clears it from the intent, reads every byte and parses the text
   * through the backup service; an open, read or parse failure shows a warning whose action
   * finishes the activity. In demo mode a parsed file is only reported; otherwise it is marked
   * pending for the next device connection.
   */
  private void handleBackupFileIfAny() {
    if (getIntent() != null && getIntent().getData() != null) {
      byte[] b;
      InputStream in;
      try {
        in = getContentResolver().openInputStream(getIntent().getData());
      } catch (FileNotFoundException e1) {
        WarningDialog.show(
            this, getString(R.string.backup_file_opening_failed), () -> finish());
        return;
      }
      // Handled once: a later resume does not read the file again.
      setIntent(new Intent(getIntent()).setData(null));
      try {
        // A stream reports only what it has at hand as available, so it is read to its end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Each read returns up to 4096 bytes and -1 at end of stream; every chunk is appended, so
        // a 10000-byte file needs at least three reads.
        for (int n; (n = in.read(chunk)) != -1; ) {
          out.write(chunk, 0, n);
        }
        b = out.toByteArray();
      } catch (IOException e) {
        WarningDialog.show(
            this, getString(R.string.backup_file_opening_failed), () -> finish());
        return;
      } finally {
        // The stream is closed after a successful or failed read; an error while closing is
        // ignored.
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      // new String(byte[]) decodes the bytes with the platform default charset.
      if (!getBackupService().readBackupFile(new String(b))) {
        WarningDialog.show(
            this, getString(R.string.backup_file_reading_failed), () -> finish());
        return;
      }

      // Demo mode only confirms the file parsed; nothing is kept pending.
      if (isDemoMode()) {
        InfoDialog.show(this, "FILE CONTENT READING: OK", false);
        return;
      }

      // The flag lets the firmware version reply in onRead start the restore.
      waitingForDeviceForRestoreOpenedBackup = true;
      InfoDialog.show(this, getString(R.string.restore_connect_device_info), false);
    }
  }

  /**
   * With wasJustConnected=true (after a connection) it runs only if an opened file is pending.
   * With false (retry) it runs regardless. A wrong device type keeps the file pending for the next
   * connection. While the link is still connecting, it stays pending until the firmware version
   * reply; a missing connection drops it.
   */
  public void restoreBackupFileIfOpened(boolean wasJustConnected) {
    if (wasJustConnected && !waitingForDeviceForRestoreOpenedBackup) {
      return;
    }

    if (PelreVexDeviceType.MCU != deviceType) {
      WarningDialog.show(this, getString(R.string.restore_wrong_device_type));
      return;
    }

    if (wasJustConnected && connectionService.isConnecting()) {
      return;
    }
    // From here the pending file is consumed: a missing link or any restore outcome leaves nothing
    // pending, and only the retry buttons run it again.
    waitingForDeviceForRestoreOpenedBackup = false;

    if (!connectionService.isConnected()) {
      WarningDialog.show(this, getString(R.string.restore_device_not_connected));
      return;
    }

    // The overlay goes up before the worker starts; the finally block hides it on the UI thread on
    // every outcome, exceptions included.
    showBarOverlay();
    new Thread(
            () -> {
              try {
                Boolean restoreResult = getBackupService().restoreBackup();
                // restoreBackup gives three outcomes: null for partial success, false for failure,
                // true for success. A partial success offers a retry, which calls back with false
                // so both the pending-flag and the connecting checks are skipped.
                if (restoreResult == null) {
                  runOnUiThread(
                      () ->
                          DecisionDialog.show(
                              MainActivity.this,
                              getText(R.string.restore_partial_success),
                              "OK",
                              getString(R.string.restore_retry),
                              null,
                              () -> restoreBackupFileIfOpened(false)));
                  return;
                }
                if (!restoreResult) {
                  // A failure right after connecting gets a plain warning with no retry; a failed
                  // retry offers another retry.
                  if (wasJustConnected) {
                    runOnUiThread(
                        () ->
                            WarningDialog.show(MainActivity.this, getString(R.string.restore_failed)));
                  } else {
                    runOnUiThread(
                        () ->
                            DecisionDialog.show(
                                MainActivity.this,
                                getText(R.string.restore_failed),
                                "OK",
                                getString(R.string.restore_retry),
                                null,
                                () -> restoreBackupFileIfOpened(false)));
                  }
                  return;
                }
                runOnUiThread(
                    () ->
                        InfoDialog.show(MainActivity.this, getString(R.string.restore_success), false));
              } finally {
                runOnUiThread(() -> hideBarOverlay());
              }
            })
        .start();
  }

  /**
   * Resets the version first, so a device that never answers, or a non-MCU device that is never
   * asked, keeps -1 and never starts the restore from onRead.
   */
  private void requestDeviceFirmwareVersion() {
    firmwareVersionMajor = -1;
    firmwareVersionMinor = -1;
    if (connectionService == null || PelreVexDeviceType.MCU != deviceType) return;
    connectionService.sendRequest(firmwareVersionCommand);
  }

  /**
   * Handles back in priority order: overlay shown, open drawer, open keyboard, extra fragments,
   * then the active view's own rule; each earlier case consumes the press.
   */
  @Override
  public void onBackPressed() {
    // Ignore back-button while the progress overlay is shown.
    if (progressBarOverlay.getVisibility() == View.VISIBLE) {
      return;
    }

    // Close drawer if opened
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
      return;
    }

    // Hide keyboard if opened
    if (numericKeyboard != null && numericKeyboard.getVisibility() == View.VISIBLE) {
      // If the frame was shifted, it is animated back to y=0 before the keyboard is hidden.
      if (getFragmentFrame().getY() != 0) {
        getFragmentFrame().animate().y(0);
      }
      numericKeyboard.setVisibility(View.GONE);
      return;
    }

    // More than one fragment occurs for example when the virtual controller was added over a view
    // or placed in the bottom frame; the bottom one is closed first, otherwise the last fragment
    // is removed.
    if (getFragmentsCount() > 1) {
      // Hide virtual controller if shown on bottom.
      if (isShowingVirtualControllerOnBottom()) {
        showOrHideVirtualControllerAtBottom();
        return;
      }

      int index;
      // Walks the manager's list from the end and removes the first non-null fragment found,
      // leaving index on it.
      for (index = getSupportFragmentManager().getFragments().size() - 1; index >= 0; index--) {
        if (getSupportFragmentManager().getFragments().get(index) != null) {
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          ft.remove(getSupportFragmentManager().getFragments().get(index));
          ft.commitAllowingStateLoss();
          break;
        }
      }

      // Example: with fragments [settings view, virtual controller], the controller at index 1 is
      // removed, index drops to 0, and the settings view's menu item is checked again.
      if (--index >= 0) {
        Views newView =
            Views.getByFragmentClass(getSupportFragmentManager().getFragments().get(index).getClass());
        if (newView != null) {
          setCheckedMenuItem(newView.getMenuItemIdentifier());
        }
      }
      return;
    }
    // Retrieve active fragment from Views class.
    Views oldView;
    // An empty frame, or a fragment whose class maps to no view, counts as having nowhere to go
    // back to, so the link is dropped and the activity finishes.
    Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    if (activeFragment != null) {
      oldView = Views.getByFragmentClass(activeFragment.getClass());
    } else {
      oldView = null;
    }
    // Show previous fragment
    if (oldView == null) {
      connectionService.disconnect();
      finish();
    } else if (oldView == Views.SELECTOR && ((SelectorFragment) oldView.getFragment()).onBack()) {
      // SelectorFragment has handled the back press itself.
    } else if (oldView.getParent() != null) { // goto a fragment defined by its parent
      // Unsaved values ask first; after that confirmation a drive view still shows its own exit
      // warning before its parent is launched.
      if (oldView.getFragment() instanceof SettingsView
          && ((SettingsView) oldView.getFragment()).hasUnsavedValue()) {
        ConfirmDialog.show(
            this,
            getString(R.string.exit_without_save_question),
            new Runnable() {
              @Override
              public void run() {
                if (doBackForDriveView(oldView, oldView.getParent())) {
                  return;
                }
                launchFragment(oldView.getParent());
              }
            });
        return;
      }

      if (doBackForDriveView(oldView, oldView.getParent())) {
        return;
      }

      launchFragment(oldView.getParent());
    } else if (oldView.getMenuItemIdentifier() == null) { // Close the app
      connectionService.disconnect();
      finish();
    } else if (oldView.getMenuItemIdentifier() == R.id.nav_configuration) {
      // Backing out of the configuration view disconnects and returns to the devices list.
      connectionService.disconnect();
      launchFragment(Views.DEVICES);
    } else {
      // Other top-level views go to the configuration view for the current device type; if none
      // matches, launchFragment returns false and the app disconnects and closes.
      if (!launchFragment(Views.getByIdentifier(R.id.nav_configuration, deviceType))) {
        connectionService.disconnect();
        finish();
      }
    }
  }

  /**
   * Asks for confirmation if a device should be disconnected.
   */
  private void onUserDisconnectRequest() {
    // Ignored when already disconnected, while the overlay is up, or while a confirmation is
    // already open; a fragment class that maps to no view is ignored too.
    if (connectionService.isDisconnected()) {
      return;
    }
    if (progressBarOverlay.getVisibility() == View.VISIBLE) {
      return;
    }
    if (ConfirmDialog.isShown()) {
      return;
    }

    Views activeView =
        Views.getByFragmentClass(
            getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass());
    if (activeView == null) {
      return;
    }

    // Drive views get the warning variant of the question.
    ConfirmDialog.show(
        this,
        getString(
            isDriveView(activeView)
                ? R.string.disconnect_question_with_warning
                : R.string.disconnect_question),
        new Runnable() {
          @Override
          public void run() {
            // The flag is set before the disconnect so onDisconnect sees it and skips the watchdog
            // and the back step; the devices list is launched first.
            userRequestedDisconnect = true;
            launchFragment(Views.DEVICES);
            connectionService.disconnect();
          }
        });
  }

  /**
   * The four fragment classes that get an exit warning before being left; null is not a drive
   * view.
   */
  private boolean isDriveView(Views view) {
    return view != null
        && (view.getFragment() instanceof ClutchDriveFragment
            || view.getFragment() instanceof BrakeDriveFragment
            || view.getFragment() instanceof TransmissionDriveFragment
            || view.getFragment() instanceof EhrControllerSettingsFragment);
  }

  /**
   * Returns false for non-drive views so the caller navigates itself; for a drive view it shows
   * the matching exit warning, launches the parent only on confirmation, and returns true at once.
   */
  private boolean doBackForDriveView(Views oldView, Views parent) {
    if (!isDriveView(oldView)) {
      return false;
    }
    ConfirmDialog.show(
        this,
        getString(
            oldView.getFragment() instanceof EhrControllerSettingsFragment
                ? R.string.config_ehr_controller_exit_warning
                : R.string.config_clutch_brake_transmission_drive_exit_warning),
        new Runnable() {
          @Override
          public void run() {
            launchFragment(parent);
          }
        });
    return true;
  }

  /** Fragment change listener */
  @Override
  public void onBackStackChanged() {}

  /**
   * Counts non-null entries in the fragment manager's list; a null list counts as 0.
   */
  private int getFragmentsCount() {
    int count = 0;
    if (getSupportFragmentManager().getFragments() == null) {
      return count;
    }
    for (Fragment f : getSupportFragmentManager().getFragments()) {
      if (f != null) {
        count++;
      }
    }
    return count;
  }

  /** Navigation menu listener */
  @Override
  public boolean onNavigationItemSelected(final MenuItem item) {
    // The demo item acts only while the devices list is shown; elsewhere it just closes the
    // drawer.
    if (item.getItemId() == R.id.nav_demo_mode) { // Demo mode menu item.
      if (Views.DEVICES
          == Views.getByFragmentClass(
              getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass())) {
        demoMode = true;
        ((BluetoothDevicesFragment) Views.DEVICES.getFragment()).onDemoModeEnabled();
      }
    } else if (item.getItemId() == R.id.nav_backup) { // Backup menu item.
      // On the backup files list this item only closes the drawer; elsewhere it asks for storage
      // permission if needed or opens the backup dialog, and returns false so the item is not
      // shown as selected.
      if (Views.BACKUP_FILES_LIST
          != Views.getByFragmentClass(
              getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass())) {
        // Require permission to write on external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
          // The dialog then opens from onRequestPermissionsResult once permission is granted.
          ActivityCompat.requestPermissions(
              this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              BACKUP_AND_RESTORE_PERMISSION_REQUEST_CODE);
        } else {
          makeSettingsBackup();
        }
        drawer.closeDrawer(GravityCompat.START);
        return false;
      }
    } else { // Other menu items.
      // A null result from getByFragmentClass is not a drive view and, not being the virtual
      // controller, goes to a plain launch.
      Views oldView =
          Views.getByFragmentClass(
              getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getClass());

      // Leaving a drive view asks first: confirm launches its parent and then the chosen item's
      // view, cancel re-checks the old view's menu item.
      if (isDriveView(oldView)) {
        ConfirmDialog.show(
            this,
            getString(
                oldView.getFragment() instanceof EhrControllerSettingsFragment
                    ? R.string.config_ehr_controller_exit_warning
                    : R.string.config_clutch_brake_transmission_drive_exit_warning),
            new Runnable() {
              @Override
              public void run() {
                launchFragment(oldView.getParent());
                launchFragment(Views.getByIdentifier(item.getItemId(), deviceType));
              }
            },
            new Runnable() {
              @Override
              public void run() {
                setCheckedMenuItem(oldView.getMenuItemIdentifier());
              }
            });
      } else if (oldView != Views.VIRTUAL_CONTROLLER
          || Views.getByIdentifier(item.getItemId(), deviceType) != Views.VIRTUAL_CONTROLLER) {
        // Picking the virtual controller while it is already shown launches nothing; a failed
        // launch returns false and leaves the drawer open.
        if (!launchFragment(Views.getByIdentifier(item.getItemId(), deviceType))) {
          return false;
        }
      }

    }
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Opens the backup dialog when the first result is granted and either the request code is the
    // backup one or the first permission is storage; a denied or empty result does nothing.
    if (grantResults.length > 0
        && (requestCode == BACKUP_AND_RESTORE_PERMISSION_REQUEST_CODE
            || permissions[0] == Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      makeSettingsBackup();
    }
  }

  /** Shows progress bar and prevents interaction with the application. */
  public void showBarOverlay() {
    // Fades in over 200 ms; while visible, back presses and disconnect requests are ignored.
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(200);
    progressBarOverlay.setAnimation(anim);
    progressBarOverlay.setVisibility(View.VISIBLE);
  }

  /** Hides progress bar and allows interaction with the application. */
  public void hideBarOverlay() {
    // Fades out over 200 ms; the backup, restore and save callbacks call it on the UI thread when
    // they finish.
    Animation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(200);
    progressBarOverlay.setAnimation(anim);
    progressBarOverlay.setVisibility(View.GONE);
  }

  /**
   * First asks backup or restore. Backup shows the overlay and starts BackupCreationTask on a new
   * thread, which hides it when done; restore asks for server or local storage and opens the
   * backup files list with the "local" argument set to match.
   */
  private void makeSettingsBackup() {
    DecisionDialog.show(
        this,
        getString(R.string.backup_restore_question),
        getString(R.string.backup),
        getString(R.string.restore),
        () -> {
          showBarOverlay();
          new Thread(new BackupCreationTask(MainActivity.this)).start();
        },
        () ->
            DecisionDialog.show(
                MainActivity.this,
                getString(R.string.restore_location_question),
                "Server",
                "Local",
                () -> {
                  Bundle arguments = new Bundle();
                  arguments.putBoolean("local", false);
                  launchFragment(Views.BACKUP_FILES_LIST, arguments);
                },
                () -> {
                  Bundle arguments = new Bundle();
                  arguments.putBoolean("local", true);
                  launchFragment(Views.BACKUP_FILES_LIST, arguments);
                }));
  }


  /* Saving service */
  private DataSaver dataSaver = new DataSaver();
  /**
   * Posts the overlay hiding to the UI thread, so the saver may run this from any thread.
   */
  private Runnable savingSuccessAction =
      new Runnable() {
        @Override
        public void run() {
          runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  hideBarOverlay();
                }
              });
        }
      };
  /**
   * Hides the overlay and reports the failure, also posted to the UI thread.
   */
  private Runnable savingFailAction =
      new Runnable() {
        @Override
        public void run() {
          runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  hideBarOverlay();
                  InfoDialog.show(MainActivity.this, getText(R.string.saving_failed), false);
                }
              });
        }
      };

  public void saveWithConfirmation(ValueData... valuesData) {
    saveWithConfirmation(null, valuesData);
  }

  /**
   * The overlay shown here is hidden by savingSuccessAction or savingFailAction; the extra success
   * action is handed to the saver separately, and the one-argument overload passes null for it.
   */
  public void saveWithConfirmation(Runnable onSuccessAdditionalAction, ValueData... valuesData) {
    showBarOverlay();
    dataSaver.saveWithConfirmationRequests(
            connectionService,
            savingSuccessAction,
            onSuccessAdditionalAction,
            savingFailAction,
            valuesData);
  }

  /**
   * The saver's pause between two saved values.
   */
  public long getSavingInterval() {
    return dataSaver.savingsInterval;
  }
}
