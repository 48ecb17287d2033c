/*
 * Base activity for the app's screens. On creation it loads settings, picks the status bar style
 * from dark mode, applies the saved locale and registers itself with AppManager. It unregisters in
 * onDestroy. Static helpers supply the permission arrays and request codes, a timestamped image
 * path under external storage, and a Uri that lets other apps reach that file.
 */
package com.dorrivio.android.airscaleu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.dorrivio.android.airscaleu.utils.AppManager;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.Tools;

import java.io.File;

public class BaseActivity extends AppCompatActivity {

    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final int STORAGE_PERMISSION_CODE = 1987;

    public static final String[] CAMERA_EXTERNAL_PERMISSION = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final int CAMERA_EXTERNAL_CODE = 2999;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting.init must come before the next line reads Setting.isDarkMode.
        Setting.init(this);
        switchStatusColor(!Setting.isDarkMode);
        //设置语言
        Tools.setLocale(self());
        // This registration is undone by removeActivity in onDestroy.
        AppManager.getInstance().pushActivity(self());
    }

    //运行时权限
    public static boolean checkCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkWritePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When isLight is true (not dark mode), SYSTEM_UI_FLAG_LIGHT_STATUS_BAR makes the status bar
     * draw dark icons for a light background. Both branches let the layout extend under the status
     * bar.
     */
    public void switchStatusColor(boolean isLight) {
        View decorView = getWindow().getDecorView();
        if (isLight) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Nullable
    public static File getImageFile(Context context) {
        // Stays null if an exception is thrown before the File object is built, so callers must
        // check the result.
        File imageFile = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Returns null when the storage root is missing and cannot be created.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }
            }
            //创建独立文件夹
            String photoPath = dir.getPath() + File.separator + "AirScaleEms" + File.separator + "pictures";
            File photoDir = new File(photoPath);
            photoDir.mkdirs();

            // Only names a file and creates nothing on disk. The name is the current time in
            // milliseconds, so 1234567 gives .../AirScaleEms/pictures/1234567.jpg.
            imageFile = new File(photoDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageFile;
    }


    public static Uri getImageFileProvider(Context context, File imageFile ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.dorrivio.android.airscale.e.provider", imageFile);
        } else {
            return Uri.fromFile(imageFile);
        }
    }

    /**
     * Returns this activity as a plain Activity reference for Tools.setLocale and AppManager.
     */
    public Activity self() {
        return this;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(self());
    }
}
