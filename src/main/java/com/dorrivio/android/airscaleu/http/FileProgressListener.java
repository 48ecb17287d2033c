/*
 * Callbacks for a file download: progress as a percent with the total byte length, the finished
 * file, or a failure.
 */
package com.dorrivio.android.airscaleu.http;

import java.io.File;

public interface FileProgressListener {

    void onFileProgress(int percent, long total);

    void onFinish(File file);

    void onFail();
}
