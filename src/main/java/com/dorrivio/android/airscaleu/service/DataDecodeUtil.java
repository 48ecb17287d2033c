/*
 * Converts between bytes and hex text and decodes scale and EMS frames into beans. Every
 * multi-byte number is built by joining two-digit hex strings from byte2HexString and parsing the
 * result in base 16. Each decoder reads fixed byte positions starting at index 2.
 */
package com.dorrivio.android.airscaleu.service;

import com.dorrivio.android.airscaleu.bean.EmsDataBean;
import com.dorrivio.android.airscaleu.bean.ScaleData;
import com.dorrivio.android.airscaleu.utils.FormulaConverter;

public class DataDecodeUtil {
    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits; masking with 0xFF stops negative bytes from
     * sign-extending, so -1 gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the string two digits at a time, so "3C" gives 3 * 16 + 12 = 60.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * One shared instance that decodeEmsData overwrites on every call.
     */
    public static EmsDataBean emsData = null;

    /**
     * Bit 0x10 of byte 3 marks body contact, and realMode clears bits 0x10 and 0x20, so 0x13 gives
     * touched with mode 3. Bytes 5 and 6 are the high and low bytes of the time: 0x01, 0x2C gives
     * 300 seconds.
     */
    public static EmsDataBean decodeEmsData(byte[] buffer) {
        if (emsData == null) {
            emsData = new EmsDataBean();
        }
        if (buffer == null)
            return emsData;
        emsData.functionByte = byte2Int(buffer[2]);
        emsData.mode = byte2Int(buffer[3]);
        emsData.isBodyTouched = (emsData.mode & 0x10) == 0x10;
        emsData.realMode = emsData.mode & ~0x10 & ~0x20;
        emsData.strength = byte2Int(buffer[4]);
        String timeSecHigh = byte2HexString(buffer[5]);
        String timeSecLow = byte2HexString(buffer[6]);
        emsData.timeSecond = Integer.valueOf(timeSecHigh + timeSecLow, 16);
        return emsData;
    }

    /**
     * 接收的8字节数据转体重数据
     */
    public static ScaleData buffer2Data(byte[] buffer) {
        if (buffer.length < 8)
            return null;
        // Bit 7 of byte 2 sets lieshu and bit 6 selects pounds; the remaining six bits are passed
        // on to ScaleData.
        int secondByte = Integer.valueOf(byte2HexString(buffer[2]), 16);
        int lieshu;
        // 最高位为列数标志
        if ((secondByte & 0b10000000) == 0b10000000) {
            secondByte &= ~0b10000000;
            lieshu = 1;
        } else {
            lieshu = 0;
        }
        int unit = 0;
        if ((secondByte & 0b01000000) == 0b01000000) {// lb
            secondByte &= ~0b01000000;
            unit = 1;
        }
        String weightLowByte = byte2HexString(buffer[3]);
        String weightHighByte = byte2HexString(buffer[4]);
        String resistanceLowByte = byte2HexString(buffer[5]);
        String resistanceHighByte = byte2HexString(buffer[6]);

        // Weight is little-endian in bytes 3 and 4 in hundredths, so 0x10, 0x27 gives 0x2710 =
        // 10000, which is 100.00. Resistance is read the same way from bytes 5 and 6.
        int weightRaw = Integer.valueOf(weightHighByte + weightLowByte, 16);
        float weight = (float) weightRaw / 100;

        int resistance = Integer.valueOf(resistanceHighByte + resistanceLowByte, 16);

        ScaleData data = new ScaleData(lieshu, secondByte, resistance);
        data.unit = unit;
        // Weight in pounds is converted to kilograms, and weight in kilograms is converted to
        // pounds, so both fields are always filled.
        if (unit == 1) {
            data.lbWeight = weight;
            data.weight = FormulaConverter.lb2kg(weight);
        } else {
            data.lbWeight = FormulaConverter.kg2lb(weight);
            data.weight = weight;
        }
        return data;
    }

    /**
     * 解析 upower scale 数据
     */
    public static ScaleData buffer2ScaleData(byte[] buffer) {
        if (buffer.length < 8)
            return null;
        // Byte 2 is padded to eight binary digits; the first digit gives lieshu and the last seven
        // give state, the same as masking with 0x80 and 0x7F.
        String temp = Integer.toBinaryString(byte2Int(buffer[2]));
        for (int i = 0, len = 8 - temp.length(); i < len; i++) {
            temp = "0" + temp;
        }

        String head = temp.substring(0, 1);
        String end = temp.substring(1, 8);
        int lieshu = Integer.valueOf(head, 2);// 首位bit 1为4列
        int state = Integer.valueOf(end, 2);// 后七位bit 与 12取余数为有效数据

        String weightLowByte = byte2HexString(buffer[3]);
        // Appending "00" shifts the high byte left by 8, so 0x58, 0x02 gives 0x200 + 0x58 = 600,
        // which is 60.0 at tenths.
        String weightHighByte = byte2HexString(buffer[4]) + "00";
        int weightRaw = Integer.valueOf(weightHighByte, 16) + Integer.valueOf(weightLowByte, 16);// 转为int
        float weight = (float) weightRaw / 10;
        // This format carries no resistance, so a fixed 500 is used.
        ScaleData data = new ScaleData(lieshu, state, 500);
        data.weight = weight;
        data.lbWeight = FormulaConverter.kg2lb(weight);

        return data;
    }

    /**
     * Lowercase digits padded to two places, so 0x0A gives "0a", which keeps concatenated bytes
     * aligned.
     */
    public static String byte2HexString(byte b) {
        String hexString = Integer.toHexString(byte2Int(b));
        if (hexString.length() < 2)
            return "0" + hexString;
        return hexString;
    }

    public static int byte2Int(byte b) {
        return b & 0xFF;
    }
}
