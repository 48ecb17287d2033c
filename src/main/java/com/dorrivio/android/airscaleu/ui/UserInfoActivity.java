/*
 * Shows the signed-in user's profile and lets them replace their avatar. getLocalData reads the
 * current user and their last stored record and fills the views. When the Chinese setting is on,
 * it also sends four requests whose replies fill the fat, muscle, water and bone description
 * labels. It runs once on create and again whenever the update-user-info broadcast arrives.
 * Tapping the photo opens a dialog that leads, through permission requests, to the camera or the
 * gallery and then to a square crop. The cropped file is shown at once and uploaded; on success
 * its URL is stored on the shared user and an avatar-update broadcast is sent.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.yalantis.ucrop.UCrop;
import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.IndexBoneTagBean;
import com.dorrivio.android.airscaleu.bean.IndexTagBean;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.bean.SetAvatarBean;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.http.HttpCallback;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.FileUtil;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.Tools;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.utils.WarnUtils;
import com.dorrivio.android.airscaleu.vo.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserInfoActivity extends BaseActivity {
    /**
     * Built in onCreate after setContentView, because the holder's field initialisers call
     * findViewById on the activity's layout.
     */
    ViewHolder viewHolder;
    /**
     * Set only when UserUtils returns a user; the tag request methods return early while it is
     * still null.
     */
    User mCurrentUser;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, UserInfoActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Must follow setContentView: before it, every findViewById in the holder's initialisers
        // would return null and the constructor would fail on the first setter.
        viewHolder = new ViewHolder();

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dorrivio.ems.ACTION_UPDATE_USER_INFO");
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(receiver, myIntentFilter);

        getLocalData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Created as a field initialiser, so it already exists when onCreate registers it; each
     * matching broadcast rereads the user and record and refreshes every view.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dorrivio.ems.ACTION_UPDATE_USER_INFO".equals(intent.getAction())) {
                getLocalData();
            }
        }
    };

    /**
     * With no user, nothing is updated and the views keep the holder's defaults. With no stored
     * record, all five values stay 0, and those zeros are still sent to the tag requests.
     */
    private void getLocalData() {
        User user = UserUtils.getInstance().getUser();
        if (user == null) {
            return;
        }
        mCurrentUser = user;
        DatabaseOperator databaseOperator = new DatabaseOperator(getApplicationContext());
        Record lastRecord = databaseOperator.getLastRecord(mCurrentUser.getId());
        float fat = 0, muscle = 0, water = 0, bone = 0, weight = 0;
        if (lastRecord != null) {
            fat = lastRecord.getFat();
            muscle = lastRecord.getMuscle();
            water = lastRecord.getWater();
            bone = lastRecord.getBone();
            weight = lastRecord.getWeight();
        }
        String avatar = mCurrentUser.avatar;
        Log.e("getLocalData", " == " + avatar);
        // A null avatar is replaced by an empty string before parsing. If loading fails, Glide
        // shows the icon chosen by dark mode. Memory and disk caching are both off, so a new image
        // uploaded to the same address is fetched again rather than served from cache.
        Glide.with(self()).load(Uri.parse(avatar == null ? "" : avatar))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(Setting.isDarkMode ? R.mipmap.icon_user : R.mipmap.icon_user_black)
                .into(viewHolder.iv_user_photo);
        // Gender 1 selects the male icon and 0 the female one; any other value leaves both
        // unselected.
        viewHolder.iv_male.setSelected(mCurrentUser.gender == 1);
        viewHolder.iv_female.setSelected(mCurrentUser.gender == 0);
        viewHolder.tv_user_name.setText(mCurrentUser.name);
        // Uses the same yyyy/MM/dd pattern that the visitor screen parses.
        viewHolder.tv_birthday.setText(new SimpleDateFormat("yyyy/MM/dd").format(mCurrentUser.getBirthday()));
        viewHolder.tv_height.setText(String.format("%.1f", mCurrentUser.height));
        // Height gets one decimal (170 gives "170.0") in the default locale. Goal weight gets two
        // decimals (60.5 gives "60.50"), and Locale.CHINA keeps the decimal point a dot.
        viewHolder.tv_goal_weight.setText(String.format(Locale.CHINA, "%.2f", mCurrentUser.goalWeight));
        // The four requests run independently, and each label changes only when its own reply
        // arrives, in any order.
        if (Setting.isChinese) {
            viewHolder.label_layout.setVisibility(View.VISIBLE);
            requestFatTag(fat);
            requestMuscleTag(muscle);
            requestWaterTag(water);
            requestBoneTag(bone, weight);
        } else {
            viewHolder.label_layout.setVisibility(View.GONE);
        }
    }

    //脂肪标签
    private void requestFatTag(float fat) {
        // Sends the token, scene A, type fat, gender, age in years from the birthday, and the fat
        // value as a float string (for example 0 becomes "0.0"). Only the fat description label is
        // written.
        if (mCurrentUser == null) {
            return;
        }
        int sex = mCurrentUser.gender;
        long age = DateUtils.getCurrentUserAge(mCurrentUser.getBirthday());

        String token = UserUtils.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("scene", "A");
        params.put("type", "fat");
        params.put("gender", String.valueOf(sex));
        params.put("age", String.valueOf(age));
        params.put("percent", String.valueOf(fat));
        HttpManager.getUserIndexTag(params, new HttpCallback<IndexTagBean>(getApplicationContext()) {
            @Override
            public void onSuccess(IndexTagBean bean) {
                // Data is checked before the code, so a reply without data is ignored even with
                // code 0. A non-zero code also leaves the label with its previous text.
                if (bean.rep.data == null) {
                    return;
                }
                if (bean.rep.code == 0) {
                    viewHolder.tv_fat_desc.setText(bean.rep.data.desc);
                }
            }

            // Failures are ignored, so the label keeps whatever text it had.
            @Override
            public void onFail(String message) {
            }
        });
    }

    //肌肉标签
    private void requestMuscleTag(float muscle) {
        // Same request as the fat tag but with type muscle; the reply fills only the muscle label.
        if (mCurrentUser == null) {
            return;
        }
        int sex = mCurrentUser.gender;
        long age = DateUtils.getCurrentUserAge(mCurrentUser.getBirthday());
        String token = UserUtils.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("scene", "A");
        params.put("type", "muscle");
        params.put("gender", String.valueOf(sex));
        params.put("age", String.valueOf(age));
        params.put("percent", String.valueOf(muscle));
        HttpManager.getUserIndexTag(params, new HttpCallback<IndexTagBean>(getApplicationContext()) {
            @Override
            public void onSuccess(IndexTagBean bean) {
                if (bean.rep.data == null) {
                    return;
                }
                if (bean.rep.code == 0) {
                    viewHolder.tv_muscle_desc.setText(bean.rep.data.desc);
                }
            }

            @Override
            public void onFail(String message) {
            }
        });
    }

    //水分标签
    private void requestWaterTag(float water) {
        // Same request as the fat tag but with type water; the reply fills only the water label.
        if (mCurrentUser == null) {
            return;
        }
        int sex = mCurrentUser.gender;
        long age = DateUtils.getCurrentUserAge(mCurrentUser.getBirthday());
        String token = UserUtils.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("scene", "A");
        params.put("type", "water");
        params.put("gender", String.valueOf(sex));
        params.put("age", String.valueOf(age));
        params.put("percent", String.valueOf(water));
        HttpManager.getUserIndexTag(params, new HttpCallback<IndexTagBean>(getApplicationContext()) {
            @Override
            public void onSuccess(IndexTagBean bean) {
                if (bean.rep.data == null) {
                    return;
                }
                if (bean.rep.code == 0) {
                    viewHolder.tv_water_desc.setText(bean.rep.data.desc);
                }
            }

            @Override
            public void onFail(String message) {
            }
        });
    }

    //骨骼标签
    private void requestBoneTag(float bone, float weight) {
        // Uses a separate endpoint and sends body weight instead of type and age. Its callback
        // gets the activity rather than the application context.
        if (mCurrentUser == null) {
            return;
        }
        int sex = mCurrentUser.gender;
        DateUtils.getCurrentUserAge(mCurrentUser.getBirthday());
        String token = UserUtils.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("scene", "A");
        params.put("gender", String.valueOf(sex));
        params.put("weight", String.valueOf(weight));
        params.put("percent", String.valueOf(bone));
        HttpManager.getUserIndexBoneTag(params, new HttpCallback<IndexBoneTagBean>(self()) {
            @Override
            public void onSuccess(IndexBoneTagBean bean) {
                if (bean.rep.data == null) {
                    return;
                }
                if (bean.rep.code == 0) {
                    viewHolder.tv_bone_desc.setText(bean.rep.data.desc);
                }
            }

            @Override
            public void onFail(String message) {
            }
        });
    }

    /**
     * An inner class, so its findViewById calls resolve against this activity. It handles taps on
     * the photo, back and edit buttons.
     */
    class ViewHolder implements View.OnClickListener {
        ImageView iv_user_photo = findViewById(R.id.iv_user_photo);
        ImageView iv_camera_tip = findViewById(R.id.iv_camera_tip);
        TextView tv_user_name = findViewById(R.id.tv_user_name);
        TextView tv_birthday = findViewById(R.id.tv_birthday);
        TextView tv_height = findViewById(R.id.tv_height);
        TextView tv_goal_weight = findViewById(R.id.tv_goal_weight);
        ImageView iv_fat = findViewById(R.id.iv_fat);
        ImageView iv_muscle = findViewById(R.id.iv_muscle);
        ImageView iv_water = findViewById(R.id.iv_water);
        ImageView iv_bone = findViewById(R.id.iv_bone);
        ImageView iv_male = findViewById(R.id.iv_male);
        ImageView iv_female = findViewById(R.id.iv_female);
        TextView tv_fat_desc = findViewById(R.id.tv_fat_desc);
        TextView tv_muscle_desc = findViewById(R.id.tv_muscle_desc);
        TextView tv_water_desc = findViewById(R.id.tv_water_desc);
        TextView tv_bone_desc = findViewById(R.id.tv_bone_desc);
        View label_layout = findViewById(R.id.label_layout);

        public ViewHolder() {
            // Shows the default icon until getLocalData's Glide request replaces it.
            iv_user_photo.setImageResource(Setting.isDarkMode ? R.mipmap.icon_user : R.mipmap.icon_user_black);
            iv_user_photo.setOnClickListener(this);
            findViewById(R.id.back_button).setOnClickListener(this);
            findViewById(R.id.edit_button).setOnClickListener(this);
        }

        /**
         * Shows the local cropped file right away, before the upload finishes. A null or missing
         * file leaves the current photo as it is.
         */
        private void showAvatarImage(File file) {
            if (file == null || !file.exists()) {
                return;
            }
            Glide.with(self()).load(Uri.fromFile(file))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(iv_user_photo);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_user_photo: {
                    showPhotoDialog();
                }
                break;
                case R.id.back_button: {
                    onBackPressed();
                }
                break;
                case R.id.edit_button: {
                    // Passes the token and email from UserUtils with a null last argument.
                    UserEditActivity.launch(self(), UserUtils.getInstance().getToken(), UserUtils.getInstance().getEmail(), null);
                }
                break;
            }
        }

    }


    //推送图片
    private void pushAvatarImage() {
        // pictureFile is set in onActivityResult just before this call, so an upload happens only
        // after a successful crop.
        if (pictureFile == null || !pictureFile.exists()) {
            return;
        }
        String token = UserUtils.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The cropped file is sent together with the token parameter.
        HttpManager.setAvatarImage(params, pictureFile, new HttpCallback<SetAvatarBean>(self()) {
            @Override
            public void onSuccess(SetAvatarBean bean) {
                Log.e("pushAvatarImage", "onSuccess: " + bean.rep.code + ", "
                        + (bean.rep.data == null ? null : bean.rep.data.url));
                int code = bean.rep.code;
                // The data check comes first, so a reply without data returns even when its code
                // is 0.
                if (bean.rep.data == null) {
                    return;
                }
                if (code == 0) {
                    // Writes the URL onto the user object held by UserUtils, so later reads of
                    // that user, including getLocalData, see it. The broadcast uses the avatar
                    // action, which this activity's receiver does not match, so the crop shown
                    // locally stays in place.
                    UserUtils.getInstance().getUser().avatar = bean.rep.data.url;
                    sendBroadcast(new Intent("com.dorrivio.ems.ACTION_UPDATE_AVATAR"));
                }
            }

            @Override
            public void onFail(String message) {
                Log.e("pushAvatarImage", "onFail: " + message);
            }
        });
    }

    /**
     * Distinct request codes used to tell results apart in onActivityResult: 256, 512 and 1024.
     * Crop results come back under UCrop.REQUEST_CROP instead.
     */
    private final int PICK_FROM_CAMERA = 0x00000100;   //1<<8
    private final int PICK_FROM_GALLERY = 0x00000200;  //1<<9
    private final int IMAGE_CUT = 0x00000400;          //1<<10
    /**
     * Set in intentToCamera and read when the camera result arrives, so the crop can start from
     * the file the camera wrote.
     */
    private String cameraImagePath;
    private Uri cameraImageUri;
    /**
     * Destination of the current crop. It is copied to pictureFile only when the crop returns
     * RESULT_OK.
     */
    private File cropFile = null;
    private File pictureFile = null;

    private void showPhotoDialog() {
        // The positive button leads to the camera and the negative one to the gallery.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.act_log_txt_prompt)
                .setMessage(R.string.act_user_txt_set_head_portrait)
                .setPositiveButton(R.string.act_user_txt_take_picture, (dialog, which) -> {
                    // Without camera hardware, a warning is shown and the method returns before
                    // dismiss, so the choice dialog stays open.
                    if (!Tools.checkCameraHardware(self())) {
                        WarnUtils.AlertDialog(self(), getString(R.string.act_user_txt_camera_not_exist), false, null);
                        return;
                    }
                    dialog.dismiss();
                    // Permissions are requested when either check returns true. The camera then
                    // opens only from onRequestPermissionsResult, and only when both results are
                    // granted. The request codes must match that handler.
                    if (checkCameraPermission(self()) || checkWritePermission(self())) {
                        ActivityCompat.requestPermissions(self(), CAMERA_EXTERNAL_PERMISSION, CAMERA_EXTERNAL_CODE);
                    } else {
                        intentToCamera();
                    }
                })
                .setNegativeButton(R.string.act_user_txt_photo_album, (dialog, which) -> {
                    dialog.dismiss();
                    // Gallery path: when the check returns true, permission is requested and
                    // onRequestPermissionsResult opens the picker only if the first result is
                    // granted.
                    if (checkWritePermission(self())) {
                        ActivityCompat.requestPermissions(self(), STORAGE_PERMISSIONS, STORAGE_PERMISSION_CODE);
                    } else {
                        intentToPick();
                    }
                }).show();
    }

    private void intentToCamera() {
        // If no image file can be created, the method returns without any message.
        File file = getImageFile(self());
        if (file == null) {
            return;
        }
        // The path is stored before the URI because the camera writes the full image into the URI.
        // The result then carries no image, and the crop reads the file from this path.
        cameraImagePath = file.getAbsolutePath();
        cameraImageUri = getImageFileProvider(self(), file);
        if (cameraImageUri == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Lets the camera app write to the provider URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void intentToPick() {
        // The picked image arrives as a content URI in the result's getData.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    /**
     * Crops to a new file from getImageFile, remembered in cropFile. The output is square (1:1)
     * and at most 300 by 300 pixels, and the result returns under UCrop.REQUEST_CROP.
     */
    private void startPhotoZoom(final String currentPhotoPath) {
        File imageFile = getImageFile(self());
        cropFile = imageFile;
        Uri sourceUri = Uri.fromFile(new File(currentPhotoPath));
        Uri destUri = Uri.fromFile(imageFile);
        UCrop.of(sourceUri, destUri).withAspectRatio(1f, 1f).withMaxResultSize(300, 300).start(self());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK match no branch, so a cancelled camera, picker or crop
        // does nothing. For the gallery, FileUtil turns the URI into a file path before cropping.
        if (resultCode == RESULT_OK && requestCode == PICK_FROM_GALLERY) {
            Uri uri = data.getData();
            String filePath = FileUtil.getFilePathByUri(getApplicationContext(), uri);
            startPhotoZoom(filePath);
        } else if (resultCode == RESULT_OK && requestCode == PICK_FROM_CAMERA) {
            startPhotoZoom(cameraImagePath);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // Assigned before pushAvatarImage, which reads this field rather than taking a
            // parameter.
            pictureFile = cropFile;
            viewHolder.showAvatarImage(cropFile);
            pushAvatarImage();//推送图片
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // The storage request expects one result; the camera request expects two, both
            // granted, in the order of CAMERA_EXTERNAL_PERMISSION. Any denial does nothing and
            // shows no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intentToPick();
            }
        } else if (requestCode == CAMERA_EXTERNAL_CODE) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                intentToCamera();
            }
        }
    }
}
