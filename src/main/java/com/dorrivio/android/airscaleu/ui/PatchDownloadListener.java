/*
 * Receives patch download callbacks from HttpManager.downloadPatch and moves OtaActivity to its
 * flashing stage. onFinish stores the file and sets toUpgrade, progress drives progress_bar, and a
 * failure only re-enables the button, so the next press requests the version again.
 */
package com.dorrivio.android.airscaleu.ui;

import android.widget.Toast;

import com.dorrivio.android.airscaleu.http.FileProgressListener;

import java.io.File;

class PatchDownloadListener implements FileProgressListener {
    final OtaActivity activity;

    PatchDownloadListener(OtaActivity activity){
        this.activity = activity;
    }

    @Override
    public void onFinish(File file) {
        // Assigned on the callback's thread before the post; the button is enabled only inside the
        // post, so patchFile is set before upgradeBluetooth can read it.
        activity.patchFile = file;
        activity.mHandler.post(()->{
            activity.toUpgrade = true;
            activity.upgrade_button.setEnabled(true);
            activity.upgrade_button.setText("");
        });
    }

    @Override
    public void onFileProgress(int progress, long size) {
        activity.mHandler.post(()->{
            // The progress value goes to the bar unchanged; size is not used.
            activity.progress_bar.setProgress(progress);
        });
    }

    @Override
    public void onFail() {
        activity.mHandler.post(()->{
            Toast.makeText(activity.getApplicationContext(), "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
            activity.upgrade_button.setEnabled(true);
        });

    }
}
