/*
 * Drives an EMS session screen: the user picks one of six mode buttons, a duration and a strength
 * from 1 to 15, and the power button sends an 8-byte command through the bound AndroidBleService.
 * Once the service binds in onStart, the connection callback asks the device for its current state
 * and registers two listeners. onEmsDataListener then mirrors each device report (remaining time,
 * strength, mode, body contact) into the views and clears the session when time runs out.
 * EMS_START is the shared running flag: while it is set, mode and strength taps become change
 * commands instead of local edits, and going back asks for confirmation before an exit frame is
 * sent.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.EmsDataBean;
import com.dorrivio.android.airscaleu.service.AndroidBleService;
import com.dorrivio.android.airscaleu.service.OnBluetoothStatusListener;
import com.dorrivio.android.airscaleu.service.OnEmsDataListener;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.Tools;
import com.dorrivio.android.airscaleu.widget.EmsExitTipDialog;
import com.dorrivio.android.airscaleu.widget.EmsPickDialog;

public class EmsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mode codes sent as byte 3 of the start and change frames and compared with
     * EmsDataBean.realMode; each one maps to exactly one of the six mode layouts in
     * updateModeUIAfterData and switchMode.
     */
    private static final int MODE_GOLPE = 1;
    private static final int MODE_AN_MO = 2;
    private static final int MODE_AN_YA = 3;
    private static final int MODE_PRESSURE = 4;
    private static final int MODE_COMPREHENSIVE = 5;
    private static final int MODE_KNEADING = 6;
    /**
     * Inclusive strength range, checked by the add and reduce strength buttons before the value
     * changes.
     */
    private static final int MAX_STRENGTH = 15;
    private static final int MIN_STRENGTH = 1;

    private LinearLayout zhi_ya_button, an_mo_button, an_ya_button, qiao_da_button, rou_nie_button, zong_he_button;
    /**
     * Package-private so EmsBluetoothListener can update the connection indicator and enable or
     * disable the power button directly.
     */
    ImageView iv_connection_state, start_button;
    TextView tv_connection_state;
    private TextView tv_minute, tv_strength, tv_bluetooth_tip;

    /**
     * Created in onCreate on the main thread; dialog results and connection events post view
     * updates through it, and it also times the delayed hides and resets.
     */
    Handler mainHandler;
    /**
     * True while a session is treated as running; set by the power button or by an incoming report
     * while idle, and cleared by a stop report, zero remaining time, a disconnect or an exit.
     */
    boolean EMS_START = false;
    private int strength = 1;
    /**
     * Chosen session length in minutes; it is converted to seconds only when a start frame is
     * built.
     */
    private int timeMinute = DEFAULT_TIME_MINUTE;

    private AndroidBleService mService = null;
    /**
     * Android calls these callbacks on the main thread once the bindService call in onStart
     * connects.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            mService = ((AndroidBleService.AndroidBleBinder) rawBinder).getService();
            // Called before initBluetoothState reads isBluetoothConnected.
            mService.checkBluetoothState();
            initBluetoothState();
            // The state query goes out once per activity instance; sendState stops later rebinds
            // from repeating it.
            sendEMSState();
            mService.addBluetoothStatusListener(onBluetoothStatusListener);
            mService.addEmsDataListener(onEmsDataListener);
        }

        // Android calls this only when the service connection is lost, not on unbindService, so a
        // normal onStop does not run this listener removal.
        public void onServiceDisconnected(ComponentName classname) {
            mService.removeBluetoothStatusListener();
            mService.removeEmsDataListener();
            mService = null;
        }
    };

    /**
     * Guards sendEMSState so the status query is sent only once per activity instance.
     */
    private boolean sendState = false;
    /**
     * Reused buffer for the mm:ss text built from each report.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Remaining seconds from the latest device report; sendEmsChangeData sends this value back, so
     * a mode or strength change keeps the current countdown instead of restarting it from
     * timeMinute.
     */
    private int emsRunTimeInSecond = 0;
    private static final int DEFAULT_TIME_MINUTE = 15;

    OnEmsDataListener onEmsDataListener = new OnEmsDataListener() {
        @Override
        public void onCallback(EmsDataBean bean) {

            if (bean == null) return;

            // 刚开始按下开始按钮暂不处理蓝牙数据
            if (startButtonClick) {
                // The flag is cleared here, so each power tap causes only one report to be
                // skipped.
                startButtonClick = false;
                return;
            }

            // The contact tip stays visible while isBodyTouched is false and is hidden as soon as
            // contact is reported.
            if (!bean.isBodyTouched) {
                showBluetoothTip();
            } else {
                dismissTip();
            }

            // A reported mode of 7 ends the session locally and skips the time and mode updates
            // below.
            if (bean.realMode == 7) {
                EMS_START = false;
                resetEmsState();
                return;
            } else if (!(EMS_START || startButtonClick)) {
                EMS_START = true;
                start_button.setSelected(true);
            }

            // Example: timeSecond 754 gives min 12 and sec 34, shown as 12:34, and 65 is shown as
            // 01:05.
            emsRunTimeInSecond = bean.timeSecond;
            int min = bean.timeSecond / 60;
            int sec = bean.timeSecond % 60;
            sb.setLength(0);
            sb.append(min < 10 ? "0" : "")
                    .append(min)
                    .append(":")
                    .append(sec < 10 ? "0" : "")
                    .append(sec);
            tv_minute.setText(sb.toString());
            tv_strength.setText(String.valueOf(bean.strength));
            // localMode caches the last mode drawn, so the six layouts are redrawn only when the
            // reported mode changes; getFunctionMode also writes this field.
            if (bean.realMode != localMode) {
                localMode = bean.realMode;
                updateModeUIAfterData(bean.realMode);
            }

            // The zero-time report is still drawn above, and then resetEmsState restores the
            // default minutes and strength.
            if (min <= 0 && sec <= 0) {
                EMS_START = false;
                resetEmsState();
            }
        }
    };

    /**
     * Exactly one layout ends up selected when newMode is 1 to 6; any other value deselects all
     * six.
     */
    private void updateModeUIAfterData(int newMode) {
        switchModeLayout(qiao_da_button, newMode == MODE_GOLPE);
        switchModeLayout(an_mo_button, newMode == MODE_AN_MO);
        switchModeLayout(an_ya_button, newMode == MODE_AN_YA);
        switchModeLayout(zhi_ya_button, newMode == MODE_PRESSURE);
        switchModeLayout(zong_he_button, newMode == MODE_COMPREHENSIVE);
        switchModeLayout(rou_nie_button, newMode == MODE_KNEADING);
    }

    /**
     * Holds this activity so connection events can be posted into its views.
     */
    OnBluetoothStatusListener onBluetoothStatusListener = new EmsBluetoothListener(this);

    /**
     * Set by a power tap so that onEmsDataListener ignores the next report.
     */
    private boolean startButtonClick = false;

    /**
     * -1 matches no mode, so the first report redraws the mode buttons whatever mode it carries.
     */
    private int localMode = -1;

    public static void launch(Activity context) {
        context.startActivity(new Intent(context, EmsActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ems);
        // Created before initView and before onStart binds the service, so posts and
        // dismissStateAfterConnect always have a handler.
        mainHandler = new Handler();
        initView();
        initData();
        findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());
    }

    private void initView() {
        tv_connection_state = findViewById(R.id.tv_connection_state);;

        zhi_ya_button = findViewById(R.id.zhi_ya_button);
        an_mo_button = findViewById(R.id.an_mo_button);
        qiao_da_button = findViewById(R.id.qiao_da_button);
        an_ya_button = findViewById(R.id.an_ya_button);
        rou_nie_button = findViewById(R.id.rou_nie_button);
        zong_he_button = findViewById(R.id.zong_he_button);
        iv_connection_state = findViewById(R.id.iv_connection_state);

        start_button = findViewById(R.id.start_button);
        // Dark or light drawables are chosen once here from Setting.isDarkMode.
        start_button.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_power_button_bg : R.drawable.ic_light_power_button_bg);

        tv_minute = findViewById(R.id.tv_minute);
        tv_strength = findViewById(R.id.tv_strength);
        tv_bluetooth_tip = findViewById(R.id.tv_bluetooth_tip);

        ImageView iv_zhi_ya = findViewById(R.id.iv_zhi_ya);
        ImageView iv_an_mo = findViewById(R.id.iv_an_mo);
        ImageView iv_qiao_da = findViewById(R.id.iv_qiao_da);
        ImageView ic_an_ya = findViewById(R.id.ic_an_ya);
        ImageView iv_rou_nie = findViewById(R.id.iv_rou_nie);
        ImageView iv_zong_he = findViewById(R.id.iv_zong_he);

        iv_zhi_ya.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_zhi_ya_selector : R.drawable.ic_zhi_ya_selector);
        iv_an_mo.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_an_mo_selector : R.drawable.ic_an_mo_selector);
        iv_qiao_da.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_qiao_da_selector : R.drawable.ic_qiao_da_selector);
        ic_an_ya.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_an_ya_selector : R.drawable.ic_an_ya_selector);
        iv_rou_nie.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_rou_nie_selector : R.drawable.ic_rou_nie_selector);
        iv_zong_he.setImageResource(Setting.isDarkMode ?
                R.drawable.ic_dark_zong_he_selector : R.drawable.ic_zong_he_selector);

        // All mode, power, minute and strength views are routed to onClick.
        zhi_ya_button.setOnClickListener(this);
        an_mo_button.setOnClickListener(this);
        qiao_da_button.setOnClickListener(this);
        an_ya_button.setOnClickListener(this);
        rou_nie_button.setOnClickListener(this);
        zong_he_button.setOnClickListener(this);
        start_button.setOnClickListener(this);
        findViewById(R.id.reduce_minute_button).setOnClickListener(this);
        findViewById(R.id.add_minute_button).setOnClickListener(this);
        findViewById(R.id.reduce_strength_button).setOnClickListener(this);
        findViewById(R.id.add_strength_button).setOnClickListener(this);
    }

    private void initData() {
        // Shows plain minutes, e.g. 15, until the first device report replaces the text with
        // mm:ss.
        tv_minute.setText(String.valueOf(timeMinute));
        tv_strength.setText(String.valueOf(strength));
    }

    /**
     * While running, a tap only sends a change frame, and the highlight follows later through
     * updateModeUIAfterData when the device reports the new mode; while idle, the tapped layout is
     * selected and the others cleared locally.
     */
    private void switchMode(View selectableView) {
        if (EMS_START) {
            // Stays 0 if the view is none of the six layouts.
            int mode = 0;
            if (selectableView == qiao_da_button) {
                mode = MODE_GOLPE;
            } else if (selectableView == an_mo_button) {
                mode = MODE_AN_MO;
            } else if (selectableView == an_ya_button) {
                mode = MODE_AN_YA;
            } else if (selectableView == zhi_ya_button) {
                mode = MODE_PRESSURE;
            } else if (selectableView == zong_he_button) {
                mode = MODE_COMPREHENSIVE;
            } else if (selectableView == rou_nie_button) {
                mode = MODE_KNEADING;
            }
            sendEmsChangeData(mode);
        }
        else {
            switchModeLayout(zhi_ya_button, zhi_ya_button == selectableView);
            switchModeLayout(an_mo_button, an_mo_button == selectableView);
            switchModeLayout(qiao_da_button, qiao_da_button == selectableView);
            switchModeLayout(an_ya_button, an_ya_button == selectableView);
            switchModeLayout(rou_nie_button, rou_nie_button == selectableView);
            switchModeLayout(zong_he_button, zong_he_button == selectableView);
        }
    }

    /**
     * Each mode layout needs at least two children; both children and the layout share the
     * selected state so their selector drawables follow it.
     */
    private void switchModeLayout(LinearLayout layout, boolean selected) {
        View firstChild = layout.getChildAt(0);
        View secondChild = layout.getChildAt(1);
        firstChild.setSelected(selected);
        secondChild.setSelected(selected);
        // The layout's own selected state is what checkFunctionMode and getFunctionMode read back.
        layout.setSelected(selected);
    }

    // region startInit
    @Override
    protected void onStart() {
        // Binding in onStart and unbinding in onStop tie the connection to the visible period;
        // BIND_AUTO_CREATE creates the service if it is not running.
        super.onStart();
        Intent intent = new Intent(this, AndroidBleService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after onServiceConnected has set mService.
        if (mService != null) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    // endregion

    // region bluetooth

    /**
     * 进页面开始发送ems状态获取命令
     */
    private void sendEMSState() {
        if (sendState) return;
        sendState = true;
        // Byte 7 is overwritten with the checksum computed from the other bytes.
        byte[] data = new byte[]{(byte) 0x56, (byte) 0xAB, (byte) 0x01,
                (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x07, (byte) 0x00};
        data[7] = (byte) getDataSignature(data);
        sendBluetoothData(data);
    }

    private void showBluetoothTip() {
        // Skips redundant visibility changes, since every report calls this or dismissTip.
        if (tv_bluetooth_tip.getVisibility() == View.VISIBLE) return;
        tv_bluetooth_tip.setVisibility(View.VISIBLE);
    }

    private void dismissTip() {
        if (tv_bluetooth_tip.getVisibility() == View.GONE) return;
        tv_bluetooth_tip.setVisibility(View.GONE);
    }

    private void initBluetoothState() {
        // Reflects the state at bind time; later changes arrive through EmsBluetoothListener.
        boolean connected = mService.isBluetoothConnected();
        tv_connection_state.setText(connected ? "蓝牙已连接" : "蓝牙未连接");
        iv_connection_state.setSelected(connected);
        // When connected, the indicator is hidden after a delay; when not connected, it is forced
        // visible.
        if (connected) {
            dismissStateAfterConnect();
        } else {
            tv_connection_state.setVisibility(View.VISIBLE);
            iv_connection_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private so EmsBluetoothListener can call it; each call queues its own hide 2000 ms
     * later, and INVISIBLE keeps the indicator's space in the layout.
     */
    final void dismissStateAfterConnect() {
        EmsActivity context = this;
        mainHandler.postDelayed(() -> {
            context.iv_connection_state.setVisibility(View.INVISIBLE);
            context.tv_connection_state.setVisibility(View.INVISIBLE);
        }, 2000);
    }
    // endregion

    private boolean checkFunctionMode() {
        // True when any mode layout is selected; a start is refused while idle if none is.
        return zhi_ya_button.isSelected() || an_mo_button.isSelected()
                || qiao_da_button.isSelected() || an_ya_button.isSelected()
                || rou_nie_button.isSelected() || zong_he_button.isSelected();
    }

    /**
     * Restores the defaults for the next session (15 minutes, strength 1) and hides the contact
     * tip; EMS_START and the mode highlights are left to the caller.
     */
    private void resetEmsState() {
        this.timeMinute = DEFAULT_TIME_MINUTE;
        this.strength = 1;
        tv_minute.setText(String.valueOf(timeMinute));
        tv_strength.setText(String.valueOf(strength));
        start_button.setSelected(false);
        tv_bluetooth_tip.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        EmsActivity context = this;
        switch (v.getId()) {
            case R.id.add_minute_button:
            case R.id.reduce_minute_button:
                // Both minute buttons open the same picker with the current minutes; the last
                // argument is true only while idle.
                EmsPickDialog emsPickDialog = new EmsPickDialog(self(), timeMinute, !EMS_START);
                emsPickDialog.setEmsPickListener(min -> {
                    // The chosen minutes apply only if no session is running when the post
                    // executes.
                    mainHandler.post(() -> {
                        if (!context.EMS_START) {
                            context.timeMinute = min;
                            context.tv_minute.setText(String.valueOf(context.timeMinute));
                        }
                    });
                });
                emsPickDialog.show();
                break;
            case R.id.add_strength_button:
                // The bound is checked before the post, so at 15 the tap does nothing.
                if (strength >= MAX_STRENGTH) return;
                mainHandler.post(() -> {
                    context.strength++;
                    // While running, the new strength is sent with the current mode and remaining
                    // time, and tv_strength changes only when the device reports it back.
                    if (EMS_START) {
                        sendEmsChangeData(getFunctionMode());
                    } else {
                        context.tv_strength.setText(String.valueOf(context.strength));
                    }
                });
                break;
            case R.id.an_mo_button:
            case R.id.an_ya_button:
            case R.id.qiao_da_button:
            case R.id.rou_nie_button:
            case R.id.zhi_ya_button:
            case R.id.zong_he_button:
                switchMode(v);
                break;
            case R.id.reduce_strength_button:
                if (strength <= MIN_STRENGTH) return;
                mainHandler.post(() -> {
                    context.strength--;
                    if (EMS_START) {
                        sendEmsChangeData(getFunctionMode());
                    } else {
                        context.tv_strength.setText(String.valueOf(context.strength));
                    }
                });
                break;
            case R.id.start_button:
                // Starting needs a selected mode; stopping does not.
                if (!EMS_START && !checkFunctionMode()) {
                    Toast.makeText(getApplicationContext(), "请至少选择一个模式", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If the service is not bound yet, this check is skipped and sendBluetoothData
                // drops the frame because mService is null.
                if (mService != null && !mService.isBluetoothConnected()) {
                    Toast.makeText(getApplicationContext(), "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Makes onEmsDataListener ignore the next report.
                startButtonClick = true;
                EMS_START = !EMS_START;
                start_button.setSelected(EMS_START);
                if (EMS_START) {
                    sendEmsData();
                } else {
                    sendEmsCloseData();
                    // 400 ms after the stop frame, the defaults are restored and the running flag
                    // and the button are forced off again.
                    mainHandler.postDelayed(() -> {
                        context.resetEmsState();
                        context.EMS_START = false;
                        context.start_button.setSelected(false);
                    }, 400);
                }
                break;
            default:
                break;
        }
    }

    private void sendEmsData() {
        // Start frame: byte 3 is the mode, byte 4 the strength, bytes 5 and 6 the duration in
        // seconds (high byte, then low byte), and byte 7 the checksum. Example: 15 minutes is 900
        // s, sent as 3 and 132 (0x84).
        byte[] data = new byte[]{(byte) 0x56, (byte) 0xAB, (byte) 0x01,
                (byte) getFunctionMode(), (byte) strength,
                (byte) 0x00, (byte) 0x00, (byte) 0x00};
        int[] time = getTime();
        data[5] = (byte) time[1];
        data[6] = (byte) time[0];
        data[7] = (byte) getDataSignature(data);
        sendBluetoothData(data);
    }

    /**
     * 结束通电
     */
    private void sendEmsCloseData() {
        EMS_START = false;
        // Same layout as the start frame, with mode, strength and time all zero.
        byte[] data = new byte[]{(byte) 0x56, (byte) 0xAB, (byte) 0x01,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00};
        data[7] = (byte) getDataSignature(data);
        sendBluetoothData(data);
    }

    private void sendEmsExitData() {
        // Seven-byte frame sent as written, without the getDataSignature step the other frames
        // use.
        byte[] data = new byte[]{(byte) 0x56, (byte) 0xAA, (byte) 0x80,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x80};
        sendBluetoothData(data);
        EMS_START = false;
        start_button.setSelected(false);
    }

    private void sendEmsChangeData(int mode) {
        // Same layout as sendEmsData, but it carries the remaining seconds from the last report
        // instead of the chosen duration.
        byte[] data = new byte[]{(byte) 0x56, (byte) 0xAB, (byte) 0x01,
                (byte) mode, (byte) strength,
                (byte) 0x00, (byte) 0x00, (byte) 0x00};
        int[] time = getEmsRunTime();
        data[5] = (byte) time[1];
        data[6] = (byte) time[0];
        data[7] = (byte) getDataSignature(data);
        sendBluetoothData(data);
    }

    /**
     * synchronized serialises calls on this activity; frames are dropped silently while unbound or
     * when value is null.
     */
    private synchronized void sendBluetoothData(byte[] value) {
        if (mService != null && value != null) {
            mService.sendBluetoothData(value);
        }
    }

    /**
     * When stopped, this returns 0 and sets localMode to 0, so the next report with a nonzero mode
     * redraws the buttons. When running with nothing selected, it falls back to MODE_COMPREHENSIVE.
     */
    private int getFunctionMode() {
        if (!EMS_START) {
            localMode = 0;
            return 0;
        } else if (qiao_da_button.isSelected()) {
            localMode = MODE_GOLPE;
            return MODE_GOLPE;
        } else if (an_mo_button.isSelected()) {
            localMode = MODE_AN_MO;
            return MODE_AN_MO;
        } else if (an_ya_button.isSelected()) {
            localMode = MODE_AN_YA;
            return MODE_AN_YA;
        } else if (zhi_ya_button.isSelected()) {
            localMode = MODE_PRESSURE;
            return MODE_PRESSURE;
        } else if (zong_he_button.isSelected()) {
            localMode = MODE_COMPREHENSIVE;
            return MODE_COMPREHENSIVE;
        } else if (rou_nie_button.isSelected()) {
            localMode = MODE_KNEADING;
            return MODE_KNEADING;
        } else {
            return MODE_COMPREHENSIVE;
        }
    }

    //Low byte order:0,high byte order:1
    public int[] getTime() {
        // Example: 15 minutes is 900 s; 900 >> 8 = 3 goes to index 1 and 900 & 0xff = 132 to index
        // 0. Only the low 16 bits reach the frame, since each element is cast to a byte.
        int time = timeMinute * 60;
        int[] temp = new int[2];
        temp[1] = time >> 8;
        temp[0] = time & 0x00ff;
        return temp;
    }

    public int[] getEmsRunTime() {
        // Splits the last reported seconds the same way as getTime; the value is 0 until a report
        // arrives.
        int time = emsRunTimeInSecond;
        int[] temp = new int[2];
        temp[1] = time >> 8;
        temp[0] = time & 0x00ff;
        return temp;
    }

    // 数据校验
    public int getDataSignature(byte[] value) {
        // Byte 7 is still 0 whenever this is called from this class, so the array passed in is
        // complete except for the checksum.
        return Tools.generateDataSignature(value);
    }

    @Override
    public void onBackPressed() {
        // While running, leaving needs confirmation; after the user confirms, the exit frame is
        // sent and the activity closes 50 ms later.
        if (EMS_START) {
            EmsExitTipDialog emsExitTipDialog = new EmsExitTipDialog(self());
            EmsActivity context = this;
            emsExitTipDialog.setConfirmListener(v -> {
                context.EMS_START = false;
                context.sendEmsExitData();
                context.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Calls the superclass method, so this override and its dialog do not run
                        // again.
                        EmsActivity.super.onBackPressed();
                    }
                }, 50);
            });
            emsExitTipDialog.show();
        } else {
            // The exit frame is sent even when idle, and then the activity closes at once.
            sendEmsExitData();
            super.onBackPressed();
        }
    }
}
