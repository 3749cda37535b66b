/*
 * Two reversible string transforms keyed by a byte array: JiaMi turns a string into hex, and JieMi
 * turns that hex back into the string using the same key.
 */
package net.bradavan.usbplayer.application;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class NameScramble
{
    /**
     * Each UTF-8 byte is added to the previous output value modulo 255, XORed with the next key
     * byte (the key repeats), and appended as two hex digits after a two-digit seed. Example with
     * key {0x01}: "A" is 65, 65+0 is 65, 65^1 is 64, giving "0040".
     */
    public static String JiaMi(String sourc, byte[] keyByte)
    {
        //加密方法描述：
        //比如原字符串ABCDE
        //第一步，产生随机数，假设随机数=0
        //第二步、五个字符的ASCII码为65\66\67\68\69
        //第三步、首位加随机数，之后各位加前一个加密数，再与255求余
        //第四部、按用户密码依次异或加密为X\Y\Z
        //第五步、随机数两位16进制数在前，后接各加密数的16进制
        int key_len = keyByte.length;
        int m;
        int w;
        int T;//被加密字符串的总长度
        int suiji = 0;
        int a, b, key_w;
        String ml;

        Random random = new Random();
        // nextInt(1) always returns 0, so the seed and the leading pair are always 00.
        suiji = random.nextInt(1);
        ml = String.format("%02X", suiji);//随机数（产生第一位）

        byte[] Number = sourc.getBytes(StandardCharsets.UTF_8);
        T = Number.length;
        int[] numb_ASC = new int[T];
        int ASC_count = 0;
        for (byte b1 : Number) {
            numb_ASC[ASC_count] = b1 & 0xFF;
            ASC_count++;
        }

        m = suiji;
        w = 0;

        for (int item : numb_ASC) {//取每位字符
            a = item;
            b = a + m;//零时随机数
            m = b % 255;//与255求余
            a = m;
            key_w = keyByte[w];
            T = a ^ key_w;                             // 按用户密码进行加密
            m = T;                                     // 加密数用于下一位
            w = w + 1;
            if (w >= key_len)
                w = 0;
            ml = ml + String.format("%02X", T);//进行16进制转换
        }

        return ml;
    }

    /**
     * Reverses JiaMi: XOR with the key, then subtract the previous cipher value, adding 255 first
     * when the result would not be positive. For "0040" with key {0x01}: 0x40^1 is 65, minus seed
     * 0 gives 65, which is "A". A hex pair that cannot be parsed counts as 0.
     */
    public static String JieMi(String jiemi, byte[] keyByte)
    {
        int key_len = keyByte.length;
        if (keyByte.length == 0) keyByte = "starlin".getBytes(StandardCharsets.UTF_8);

        //第一步，取前两位16进制字符为初始随机数
        int suiji = Integer.parseInt(jiemi.substring(0, 2), 16);
        //第二步，按用户密码进行解密
        int w;
        int T;
        String Result;
        int m, a, b, key_w;

        m = suiji;
        w = 0;

        byte[] resultBytes = new byte[jiemi.length() / 2 - 1];
        int resultPos = 0;
        for (int i = 2; i < jiemi.length(); i = i + 2) {
            try {
                a = Integer.parseInt(jiemi.substring(i, i + 2), 16);
            } catch (Exception e) {
                a = 0;
            }

            key_w = keyByte[w];
            T = a ^ key_w;
            w = w + 1;
            if (w >= key_len)
                w = 0;

            if (T <= m)
                T = T + 255;

            b = T - m;

            m = a;
            resultBytes[resultPos] = (byte) b;
            resultPos++;
        }

        try {
            Result = new String(resultBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            Result = jiemi;
        }

        return Result;
    }
}
