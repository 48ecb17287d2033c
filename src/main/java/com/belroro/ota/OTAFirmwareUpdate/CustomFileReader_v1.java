package com.belroro.ota.OTAFirmwareUpdate;

import com.belroro.ota.model.Header;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 固件文件的读取
 * <p>
 * The firmware file is text, one line of hex digits after another:
 * <ol>
 * <li>digest part 1 (16 bytes, 32 digits)</li>
 * <li>digest part 2 (16 bytes, 32 digits)</li>
 * <li>the image address (4 bytes, 8 digits, most significant first)</li>
 * <li>then the image bytes, any number of lines (an even number of digits each)</li>
 * </ol>
 * The image size is the number of image bytes. Blank lines are skipped.
 */
public class CustomFileReader_v1 {

    private static final int READ_SUCCESS = 1;
    private static final int NOT_FIRMWARE_FILE = 0;

    public interface OnFileReadProgressListener {
        /**
         * Called after each line of the file is read.
         */
        void onFileRead();
    }

    private final int fileLength;
    private final OnFileReadProgressListener listener;

    public CustomFileReader_v1(int fileLength, OnFileReadProgressListener listener) {
        this.fileLength = fileLength;
        this.listener = listener;
    }

    /**
     * Reads the whole file, closes the stream and, if it is a firmware file, fills Header.
     *
     * @return 1 when the file was read into Header, 0 when it is not a firmware file (Header is
     * then left as it was)
     */
    public int readLines(DataInputStream inputStream) throws IOException {
        byte[] digest1 = null;
        byte[] digest2 = null;
        byte[] address = null;
        // two hex digits per image byte
        ByteArrayOutputStream image = new ByteArrayOutputStream(Math.max(fileLength / 2, 16));

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                byte[] bytes = hexToBytes(line);
                if (bytes == null) return NOT_FIRMWARE_FILE;

                if (digest1 == null) {
                    if (bytes.length != 16) return NOT_FIRMWARE_FILE;
                    digest1 = bytes;
                } else if (digest2 == null) {
                    if (bytes.length != 16) return NOT_FIRMWARE_FILE;
                    digest2 = bytes;
                } else if (address == null) {
                    if (bytes.length != 4) return NOT_FIRMWARE_FILE;
                    address = bytes;
                } else {
                    image.write(bytes, 0, bytes.length);
                }

                if (listener != null) listener.onFileRead();
            }
        }

        if (address == null || image.size() == 0) return NOT_FIRMWARE_FILE;

        byte[] data = image.toByteArray();
        Header header = Header.getInstance();
        header.setDigest1(digest1);
        header.setDigest2(digest2);
        header.setImageAddr(((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16)
                | ((address[2] & 0xFF) << 8) | (address[3] & 0xFF));
        header.setData(data);
        header.setImageSize(data.length);
        header.setSendSize(0);
        return READ_SUCCESS;
    }

    /**
     * Returns null when the line is not an even number of hex digits.
     */
    private static byte[] hexToBytes(String line) {
        if (line.length() % 2 != 0) return null;
        byte[] bytes = new byte[line.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = hexDigit(line.charAt(2 * i));
            int low = hexDigit(line.charAt(2 * i + 1));
            if (high < 0 || low < 0) return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static int hexDigit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
}
