/*
 * Runs a Bluetooth LE firmware update as a state machine driven by GATT callbacks. Once services
 * are found, the OTA command and data characteristics are looked up, a two-part digest and a start
 * command are written, and a command notification then triggers the first sector erase. Each erase
 * acknowledgement sends a segment and each segment acknowledgement sends the next; after a full
 * sector the data characteristic is read to choose between the next erase, a retry or the
 * integrity check. The step lives in the PREF_BOOTLOADER_STATE preference, the position in
 * sector_id and segment_id, the outcome in OTA_STATUS.
 */
package com.belroro.ota.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.belroro.ota.model.Header;
import com.belroro.ota.receiver.OtaCourseCallback;
import com.belroro.ota.until.OtaFirmwareWrite;
import com.belroro.ota.until.Utils;
import com.norrilor.bluetooth.helper.BluetoothLeHelper;
import com.norrilor.bluetooth.manager.BluetoothLeBin;
import com.norrilor.bluetooth.manager.BluetoothLeManager;
import com.norrilor.bluetooth.receiver.BlueLeReceiverCallback;
import com.norrilor.bluetooth.receiver.SimpleReceiverCallback;

import java.util.UUID;

/**
 * OTA升级流程
 */

public class OtaCourseCommand {
    private OtaCourseCallback otaCallback;
    private boolean connect_state = false;
    /**
     * Taken from BluetoothLeManager at construction and used for connecting, service lookup, reads
     * and notifications.
     */
    private BluetoothLeBin mBluetooth;
    /**
     * Both writers stay null until prepareOtaServiceCharacteristic finds the data characteristic.
     */
    private OtaFirmwareWrite mCommandWriter;
    private OtaFirmwareWrite mDataWriter;
    private BluetoothGattCharacteristic mCommandCharacteristic;
    private BluetoothGattCharacteristic mDataCharacteristic;
    private Context context;
    /**
     * Shared image holder; only the length of its data is used here, to find the end of the image.
     */
    Header header = Header.getInstance();
    /**
     * Sector and segment of the next segment to send; together they give the byte offset used for
     * progress and end-of-image checks.
     */
    private int sector_id = 0;
    private int segment_id = 0;
    /**
     * Requested during service discovery, so setMtu must be called before that point to take
     * effect.
     */
    private int mtu = 517;

    public OtaCourseCommand(Context context, OtaCourseCallback otaCallback) {
        this.otaCallback = otaCallback;
        this.context = context;
        mBluetooth = BluetoothLeManager.getBluetooth();
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * The receiver is registered before connecting so that the connect and service-discovery
     * callbacks are not missed. Each run starts from sector 0, and a disconnect before the
     * integrity result counts as a failure, whatever an earlier run stored.
     */
    public void startOta(String address) {
        sector_id = 0;
        segment_id = 0;
        Utils.setStringSharedPreference(context, "OTA_STATUS", "enter");
        //注册蓝牙回调监听
        BluetoothLeHelper.registerGattReceiver(context, mCallback);
        //连接设备
        mBluetooth.connectImmediately(address);
    }

    /**
     * Undoes the receiver registration made in startOta.
     */
    public void unregisterGattReceiver() {

        BluetoothLeHelper.unregisterGattReceiver(context);
    }

    /**
     * All GATT events for the update arrive here; the stored bootloader state decides what a write
     * acknowledgement means.
     */
    private BlueLeReceiverCallback mCallback = new SimpleReceiverCallback() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            // Only the three listed statuses produce a callback; "enter" means the link dropped
            // before an integrity result.
            switch (Utils.getStringSharedPreference(context, "OTA_STATUS")){
                case "enter":
                    //升级失败
                    otaCallback.otaStatus("failure");
                    break;
                case "success":
                    //升级成功
                    otaCallback.otaStatus("success");
                    break;
                case "fail":
                    //升级失败
                    otaCallback.otaStatus("failure");
                    break;
            }
        }

        @Override
        public void onDiscoverService(boolean success) {
            super.onDiscoverService(success);
            //发现服务后发送digest
            otaCallback.otaStatus("digest_send");
            prepareOtaServiceCharacteristic();
            // Without the OTA service and both of its characteristics nothing can be sent.
            if (mCommandCharacteristic == null || mCommandWriter == null) {
                otaCallback.otaStatus("failure");
                return;
            }
            try {
                // Pauses before the first command write, after the MTU request and lookups.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCommandWriter.digestSend(0);
            // From here, write acknowledgements are handled as digest or start-command replies.
            Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 1);
            Utils.setStringSharedPreference(context, "OTA_STATUS", "enter");

        }

        @Override
        public void onCharacteristicRead(UUID characteristicUuid, byte[] value, int status) {
            // Only reads of the data characteristic, issued after a full sector, are handled, and
            // only a 27-byte reply is acted on.
            if (characteristicUuid.equals(mDataCharacteristic.getUuid())) {
                if (value.length == 27) {
                    // A first byte of -1 accepts the sector. Example with a 5000-byte image after
                    // sector 0: sector_id is 1, offset 4096 is below 5000, so sector 1 is erased.
                    if (value[0] == -1) {
                        // The byte offset is sector_id * 4096 + segment_id * 513. Once it reaches
                        // the image length, the integrity check is requested instead of erasing
                        // another sector.
                        if ((float) (sector_id * 4096 + segment_id * 513) >= header.getData().length) {
                            mCommandWriter.checkReq();
                            otaCallback.otaStatus("image_integrity_check_req");
                            Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 5);

                        } else {
                            mCommandWriter.eraseSector(sector_id);
                            otaCallback.otaStatus("erase_new_sector_cmd");
                            Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 4);
                        }
                    } else {
                        // The counter was already advanced past the rejected sector, so it steps
                        // back one, erases that sector again and resends it from segment 0 once
                        // the erase is acknowledged.
                        sector_id = sector_id-1;
                        segment_id = 0;
                        mCommandWriter.eraseSector(sector_id);
                        otaCallback.otaStatus("erase_new_sector_cmd");
                        Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 4);

                    }

                }
            }
        }

        @Override
        public void dataWrite(UUID characteristicUuid, byte[] value, int status) {
            // Failed writes are ignored, so the transfer stalls rather than advancing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (Utils.getIntSharedPreference(context, "PREF_BOOTLOADER_STATE")) {
                    case 1:
                        // An acknowledged digest part 0 sends part 1, and an acknowledged part 1
                        // sends the start command. The start command's own acknowledgement also
                        // arrives in this step, so only digest frames (opcode 1) are looked at.
                        if (value[0] != 1) break;
                        if (((value[1]) & 0xff) == 0) {
                            mCommandWriter.digestSend(1);
                        }
                        if (((value[1]) & 0xff) == 1) {
                            otaCallback.otaStatus("start_cmd_req");
                            mCommandWriter.startOTA();
                        }
                        break;
                    // State 4 follows an erase command; its acknowledgement starts the sector's
                    // first segment.
                    case 4:
                        sendData();
                        break;
                    case 7:
                        // A sector holds eight segments. After the eighth, or at the end of the
                        // image, move to the next sector and reset the segment.
                        segment_id = segment_id + 1;
                        if (segment_id == 8 || sector_id * 4096 + segment_id * 513 >= header.getData().length) {
                            sector_id = sector_id + 1;
                            segment_id = 0;
                        }

                        //计算进度
                        float sentBytes = sector_id * 4096 + segment_id * 513;
                        float imageLength = header.getData().length;
                        // The offset can pass the image end. Example with 5000 bytes: after
                        // segment 2 of sector 1 the offset 5122 triggers the move to sector 2,
                        // giving 8192, which is clamped to 5000 for 100%.
                        if (sentBytes > imageLength) {
                            sentBytes = imageLength;
                        }

                        // Truncates; 4609 of 5000 bytes reports 92.
                        otaCallback.percentage((int) ((sentBytes / imageLength) * 100));
                        if (segment_id == 0) {
                            //扇区写完后读取状态
                            mBluetooth.readCharacteristic(mDataCharacteristic);
                        } else {
                            sendData();
                        }
                        break;
                }
            }
        }

        @Override
        public void dataChanged(UUID characteristicUuid, byte[] value) {
            // Notifications on the command characteristic: opcode 3 answers the start command,
            // opcode 6 carries the integrity result, with 0 meaning success in both.
            if (characteristicUuid.equals(mCommandCharacteristic.getUuid())) {
                switch (value[0]) {
                    case 3:
                        if (value[1] == 0) {
                            //擦除第一个扇区
                            mCommandWriter.eraseSector(0);
                            otaCallback.otaStatus("erase_new_sector_cmd");
                            Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 4);

                        }
                        break;
                    // Storing the result first lets onDisconnected report the same outcome when
                    // the device drops the link afterwards.
                    case 6:
                        if (value[1] == 0) {
                            Utils.setStringSharedPreference(context, "OTA_STATUS", "success");
                            otaCallback.otaStatus("success");

                        } else {
                            Utils.setStringSharedPreference(context, "OTA_STATUS", "fail");
                            otaCallback.otaStatus("failure");

                        }
                        break;
                }
            }
        }
    };

    /**
     * 配置升级相应的MTU, client characteristic
     */
    private void prepareOtaServiceCharacteristic() {

        //MTU交换
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The exchange is only requested on Lollipop and later, where the platform supports
            // it.
            BluetoothLeManager.getBluetooth().requestExchangeGattMtu(mtu);
        }
        //等待MTU交换
        try {
            // Gives the MTU exchange time to finish before the characteristics are looked up.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //获取服务
        BluetoothGattService mService = mBluetooth.getGattService("00002600-0000-1000-8000-00805f9b34fb");

        if (mService != null) {
            mCommandCharacteristic = mService.getCharacteristic(UUID.fromString("00007000-0000-1000-8000-00805f9b34fb"));
            if (mCommandCharacteristic != null){
                // Notification on the command characteristic is what delivers the opcode 3 and 6
                // replies.
                mBluetooth.setNotify(mCommandCharacteristic, true);
            }

        }
        if (mService != null)
            mDataCharacteristic = mService.getCharacteristic(UUID.fromString("00007001-0000-1000-8000-00805f9b34fb"));

        // Without the data characteristic no writers are built, which onDiscoverService detects
        // through the null command writer.
        if (mDataCharacteristic == null) {
            return;
        }


        // The command writer sends control commands on 7000, and the data writer sends segment data on 7001.
        mCommandWriter = new OtaFirmwareWrite(mBluetooth, mCommandCharacteristic);
        mDataWriter = new OtaFirmwareWrite(mBluetooth, mDataCharacteristic);
    }

    /**
     * Sends the segment at the current sector and segment, then marks state 7 so its
     * acknowledgement advances the counters.
     */
    private void sendData() {
        mDataWriter.sendData(sector_id, segment_id);
        otaCallback.otaStatus("segment_data_packet");
        Utils.setIntSharedPreference(context, "PREF_BOOTLOADER_STATE", 7);

    }
}
