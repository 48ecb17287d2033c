/*
 * Builds the byte frames of a firmware-update exchange and writes each one to a single GATT
 * characteristic through the supplied BluetoothLeBin. The image, its digests, address and size
 * come from the shared Header singleton, and sendData also writes a running byte count back into
 * it. Each method sends one frame and returns, so the order of frames and any waiting for replies
 * are left to the caller.
 */
package com.belroro.ota.until;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belroro.ota.model.Header;
import com.norrilor.bluetooth.manager.BluetoothLeBin;

public class OtaFirmwareWrite {

    private BluetoothLeBin mBluetooth;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private static final int NON_CHECKSUMMABLE_SIZE = 3;

    Header header = Header.getInstance();

    public OtaFirmwareWrite(BluetoothLeBin mBluetooth, BluetoothGattCharacteristic mWriteCharacteristic) {
        this.mBluetooth = mBluetooth;
        this.mWriteCharacteristic = mWriteCharacteristic;
    }

    /**
     * Sends an 18-byte frame: 1, the group number, then the 16 digest bytes. Group 0 uses digest 1
     * and group 1 uses digest 2, while any other group sends sixteen zero bytes.
     */
    public void digestSend(int group) {
        byte[] value = new byte[18];
        byte[] digest = new byte[16];
        if (group == 0) {
            digest = header.getDigest1();
        } else if (group == 1) {
            digest = header.getDigest2();
        }
        value[0] = 1;
        value[1] = (byte) group;
        // Throws if the chosen digest holds fewer than 16 bytes.
        System.arraycopy(digest, 0, value, 2, 16);
        mBluetooth.writeCharacteristic(mWriteCharacteristic, value);
    }

    public void startOTA() {
        long imageSize = header.getImageSize();
        int imageAddr = header.getImageAddr();
        byte[] value = new byte[]{
                2,
                0, 0, 0, 0,
                0, 0, 0, 0,
                1,
                2,
                0, 0
        };
        // Address and size are packed low byte first. For example, an address of 0x00012345 gives
        // the bytes 0x45, 0x23, 0x01, 0x00. Only the low 32 bits of imageSize are sent.
        value[1] = (byte) (imageAddr & 0xFF);
        value[2] = (byte) ((imageAddr & 0xFF00) >> 8);
        value[3] = (byte) ((imageAddr & 0xFF0000) >> 16);
        value[4] = (byte) ((imageAddr & 0xFF000000) >> 24);

        value[5] = (byte) (imageSize & 0xFF);
        value[6] = (byte) ((imageSize & 0xFF00) >> 8);
        value[7] = (byte) ((imageSize & 0xFF0000) >> 16);
        value[8] = (byte) ((imageSize & 0xFF000000) >> 24);

        mBluetooth.writeCharacteristic(mWriteCharacteristic, value);
    }

    public void eraseSector(int sector) {

        byte[] value = new byte[]{4, 0, 0};

        // The sector number is sent as two bytes, low byte first, so only its low 16 bits reach
        // the device.
        value[1] = (byte) (sector & 0xFF);
        value[2] = (byte) ((sector & 0xFF00) >> 8);
        mBluetooth.writeCharacteristic(mWriteCharacteristic, value);
    }

    /**
     * pos picks a 4096-byte sector and index picks a 513-byte block within it. For a 10000-byte
     * image, pos 2 starts at 8192 and leaves 1808 bytes. index 3 then starts at 1539, so 269 bytes
     * remain and the frame is 270 bytes long. index must point inside the sector's data; otherwise
     * the length goes negative and the allocation or the copy throws.
     */
    public void sendData(int pos, int index) {
        byte[] data = header.getData();
        long size = header.getData().length;
        int sendSize = header.getSendSize();
        int currentSectorStartPos = pos * 4096;
        int sectorSize = 4096;
        int blockSize = 513;
        int blockStartOffset = index * blockSize;
        int sectorBlockStartPos = currentSectorStartPos + blockStartOffset;
        long remainingBytes = size - currentSectorStartPos;
        // bytes of this sector still left after the start of the current block
        int maximumBytesRemainingInSector =
                (remainingBytes <= sectorSize ? (int) remainingBytes : sectorSize) - blockStartOffset;
        int frameDataLength = blockSize;
        if (maximumBytesRemainingInSector < blockSize) {
            frameDataLength = maximumBytesRemainingInSector;
        }
        int packetHeaderLength = 1;
        byte[] value = new byte[frameDataLength + packetHeaderLength];

        // The first byte carries the block index, truncated to a byte.
        value[0] = (byte) index;
        System.arraycopy(data, sectorBlockStartPos, value, packetHeaderLength, frameDataLength);
        // Adds only the payload, not the index byte, to the running total stored in Header.
        sendSize = sendSize + value.length - packetHeaderLength;

        header.setSendSize(sendSize);

        mBluetooth.writeCharacteristic(mWriteCharacteristic, value);
    }

    /**
     * Sends the one-byte frame 5.
     */
    public void checkReq() {
        byte[] value = new byte[]{5};
        mBluetooth.writeCharacteristic(mWriteCharacteristic, value);
    }
}
