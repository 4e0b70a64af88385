package com.jieli.bluetooth;

/**
 * 十六进制转换
 */
public class CHexConver {

    /**
     * @param b   数据
     * @param len 转换的长度
     * @return the first len bytes as upper-case hex pairs separated by spaces, e.g. "01 AF"
     */
    public static String byte2HexStr(byte[] b, int len) {
        // len must be at most b.length; 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masked to 0..255, so byte -1 prints as FF.
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
