/*
 * Relays OTA status and progress from OtaCourseCommand to OtaActivity, posting every update to the
 * activity's mHandler so views change on the UI thread. On "success" or "failure" it sends the
 * close command and then ends the upgrade with upgradeSuccess or resetButton; any other status
 * string is ignored.
 */
package com.dorrivio.android.airscaleu.ui;

import android.widget.Toast;

import com.belroro.ota.receiver.OtaCourseCallback;

class OtaCourseListener implements OtaCourseCallback {
    final OtaActivity activity;

    OtaCourseListener(OtaActivity activity){
        this.activity = activity;
    }

    @Override
    public void otaStatus(String status) {
        if ("success".equals(status)) {
            activity.mHandler.post(() -> {
                Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG).show();
                activity.sendCloseCMD();
                activity.upgradeSuccess();
            });
        } else if ("failure".equals(status)) {
            activity.mHandler.post(() -> {
                Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                activity.sendCloseCMD();
                activity.resetButton();
            });
        }
    }

    @Override
    public void percentage(int percent) {
        // The label is the percent followed by "%)...": for example, 42 shows as "42%)...".
        activity.mHandler.post(() -> activity.upgrade_button.setText("" + percent + "%)..."));
    }
}
