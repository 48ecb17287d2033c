/*
 * Holds the one firmware image that CustomFileReader_v1.readLines last accepted: both 16-byte
 * digest parts, the load address, the image bytes with their count, and a counter of bytes sent.
 * Every getInstance caller shares this object, so a successful read overwrites every field and
 * resets sendSize to 0, while a rejected file leaves the previous values in place.
 */
package com.belroro.ota.model;

/**
 * 固件文件的内容（单例），由CustomFileReader_v1填入
 */
public class Header {

    private static final Header instance = new Header();

    private byte[] digest1;
    private byte[] digest2;
    private int imageAddr;
    /**
     * Filled from data.length, so it stays within int range even though it is a long.
     */
    private long imageSize;
    private byte[] data;
    /**
     * Image bytes sent so far.
     */
    private int sendSize;

    private Header() {
    }

    public static Header getInstance() {
        return instance;
    }

    public byte[] getDigest1() {
        return digest1;
    }

    public void setDigest1(byte[] digest1) {
        this.digest1 = digest1;
    }

    public byte[] getDigest2() {
        return digest2;
    }

    public void setDigest2(byte[] digest2) {
        this.digest2 = digest2;
    }

    public int getImageAddr() {
        return imageAddr;
    }

    public void setImageAddr(int imageAddr) {
        this.imageAddr = imageAddr;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getSendSize() {
        return sendSize;
    }

    public void setSendSize(int sendSize) {
        this.sendSize = sendSize;
    }
}
