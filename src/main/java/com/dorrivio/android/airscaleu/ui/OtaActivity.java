/*
 * Runs a firmware update for the connected Bluetooth scale from one screen. The upgrade button
 * works in two stages. The first press asks the server for a newer version and downloads it
 * through PatchDownloadListener, which sets patchFile and toUpgrade. The next press checks the
 * file and the link, sends a command over AndroidBleService, and 400 ms later parses the file and
 * hands the transfer to an OtaCourseCommand, whose progress and result come back through
 * OtaCourseListener. isUpgrading blocks back navigation during a transfer, and resetButton or
 * upgradeSuccess ends it.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belroro.ota.OTAFirmwareUpdate.CustomFileReader_v1;
import com.belroro.ota.command.OtaCourseCommand;
import com.norrilor.bluetooth.helper.BluetoothLeHelper;
import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.PatchBean;
import com.dorrivio.android.airscaleu.http.HttpCallback;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.service.AndroidBleService;
import com.dorrivio.android.airscaleu.widget.OtaTipDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class OtaActivity extends BaseActivity {

    public static void launch(Activity context) {
        Intent intent = new Intent(context, OtaActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created with the activity on the UI thread; both listener classes post their view updates
     * here so they run on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * False means the next button press requests a new version; true means it flashes the
     * downloaded patchFile.
     */
    boolean toUpgrade = false;
    File patchFile = null;
    /**
     * Set once flashing starts and cleared only by resetButton or upgradeSuccess; while true,
     * onBackPressed refuses to leave.
     */
    private boolean isUpgrading = false;
    ProgressBar progress_bar;
    TextView upgrade_button;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        mServiceConnection = BluetoothLeHelper.bindBlueLeService(this);
        tipDialog();
        initView();
    }

    private void tipDialog() {
        OtaTipDialog otaTipDialog = new OtaTipDialog(this);
        // Cancelling goes through onBackPressed, so it obeys the same isUpgrading check as the
        // back key.
        otaTipDialog.setCancelListener(v -> onBackPressed());
        otaTipDialog.show();
    }

    private void initView() {
        progress_bar = findViewById(R.id.progress_bar);
        upgrade_button = findViewById(R.id.upgrade_button);
        upgrade_button.setOnClickListener(v -> {
            // The button stays disabled until the request, download or flash ends; each failure
            // path re-enables it, so repeated presses cannot start overlapping work.
            upgrade_button.setEnabled(false);
            if (toUpgrade) {
                upgradeBluetooth();
            } else {
                requestNewVersion();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());
    }

    private void requestNewVersion() {
        HttpManager.getUpgradeVersion(null, new HttpCallback<PatchBean>(this) {
            @Override
            public void onSuccess(PatchBean response) {
                PatchBean.Rep rep = response.rep;
                // A nonzero code or missing data counts as no update, and the button is re-enabled
                // for a retry.
                if (rep.code != 0 || rep.data == null) {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
                    upgrade_button.setEnabled(true);
                    return;
                }
                // Only a version above 2 is downloaded: for example, version 2 stops here and
                // version 3 goes on to download.
                if (2 >= rep.data.version) {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
                    upgrade_button.setEnabled(true);
                    return;
                }
                download(rep.data.url);
            }

            @Override
            public void onFail(String message) {
                upgrade_button.setEnabled(true);
            }
        });
    }


    private void download(String url) {
        PatchDownloadListener listener = new PatchDownloadListener(this);
        HttpManager.downloadPatch(this, url, listener);
    }

    OtaCourseCommand otaCourseCommand = null;

    private void upgradeBluetooth() {
        // A missing file goes through resetButton, which clears toUpgrade, so the next press
        // fetches the version and file again.
        if (patchFile == null || !patchFile.exists()) {
            resetButton();
            Toast.makeText(getApplicationContext(), "固件文件损坏，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no link, toUpgrade stays true, so the next press retries flashing the same file.
        if (!(mService != null && mService.isBluetoothConnected())) {
            Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            upgrade_button.setEnabled(true);
            return;
        }
        // Set before the delay so back navigation is already blocked during the 400 ms wait.
        isUpgrading = true;
        upgrade_button.setText("");
        sendOtaCMD();
        // The transfer starts 400 ms after the command is sent and runs on the UI thread through
        // mHandler.
        mHandler.postDelayed(() -> realUpgradeBluetooth(), 400);
    }

    private void realUpgradeBluetooth() {
        try{
            // The reader gets the file length cast to int and reads the whole file; only a result
            // of 1 lets the flash continue.
            int flag = new CustomFileReader_v1((int) patchFile.length(),new CustomFileReader_v1.OnFileReadProgressListener() {
                @Override
                public void onFileRead() {

                }
            }).readLines(new DataInputStream(new FileInputStream(patchFile)));
            Log.e("realUpgradeBluetooth", " == "+flag);
            if(flag != 1){
                Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                resetButton();
                return;
            }

            // The earlier command's receiver is unregistered before the field is replaced, so the
            // old receiver is not left registered.
            if(otaCourseCommand != null)
                otaCourseCommand.unregisterGattReceiver();
            otaCourseCommand = new OtaCourseCommand(getApplicationContext(), new OtaCourseListener(this));
            // The target device comes from AndroidBleService's static deviceAddress.
            otaCourseCommand.startOta(AndroidBleService.deviceAddress);
        }catch (Exception e){
            Log.e("realUpgradeBluetooth", " == "+e.getMessage());
            Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            resetButton();
        }

    }

    /**
     * Both command senders go through sendBluetoothData, which does nothing while the service is
     * unbound.
     */
    private void sendOtaCMD() {
        byte[] data = new byte[]{};
        sendBluetoothData(data);
    }

    final void sendCloseCMD() {
        byte[] data = new byte[]{};
        sendBluetoothData(data);
    }

    /**
     * Returns to the first stage: the bar goes to 0, and the next press requests a version again.
     */
    final void resetButton() {
        isUpgrading = false;
        toUpgrade = false;
        upgrade_button.setText("");
        progress_bar.setProgress(0);
        upgrade_button.setEnabled(true);
    }

    /**
     * Fills the bar and leaves the button disabled, so no further upgrade can start from this
     * screen.
     */
    final void upgradeSuccess() {
        isUpgrading = false;
        toUpgrade = false;
        upgrade_button.setText("");
        progress_bar.setProgress(100);
        upgrade_button.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        if (isUpgrading) {
            Toast.makeText(getApplicationContext(), "升级中，请勿退出", Toast.LENGTH_SHORT).show();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mService stays null until onServiceConnected runs, and the send and connection checks
        // test for that.
        bindService(new Intent(this, AndroidBleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only once the service has been delivered.
        if (mService != null)
            this.unbindService(serviceConnection);
        BluetoothLeHelper.unbindBlueLeService(this, mServiceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(otaCourseCommand != null)
            otaCourseCommand.unregisterGattReceiver();
    }

    private AndroidBleService mService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName poClassName, IBinder poService) {
            // The cast holds only while the binder comes from the local AndroidBleService.
            AndroidBleService.AndroidBleBinder loBinder = (AndroidBleService.AndroidBleBinder) poService;
            mService = loBinder.getService();

        }

        public void onServiceDisconnected(ComponentName poClassName) {
            mService = null;
        }
    };

    private ServiceConnection mServiceConnection;

    /**
     * Ignores null data or an unbound service without notice, and shows a toast when bound but
     * disconnected.
     */
    private synchronized void sendBluetoothData(byte[] data) {
        if (mService != null && data != null) {
            if (mService.isBluetoothConnected()) {
                mService.sendBluetoothData(data);
            } else {
                Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
