package net.bradavan.usbplayer;

import net.bradavan.usbplayer.application.My;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Files the tests lay on the drive or in the app's folders. */
public final class Fixtures {
    /**
     * Only static helpers; never instantiated.
     */
    private Fixtures() {}

    /**
     * Writes a usbinformation file in the app's format: vid and pid (little endian), then the lines
     * serial, key, admin password, user password, date limit, import max, content folder and the
     * optional ones, each byte masked with My.getEncryptMask.
     */
    public static File writeUsbInformation(File file, int vid, int pid, String... lines) throws IOException {
        // Every line ends in CRLF, the last one included.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        // Four header bytes, low byte first. For example, vid 0x1234 is stored as 0x34, 0x12. Only
        // the low 16 bits of vid and pid are kept.
        byte[] data = new byte[body.length + 4];
        data[0] = (byte) vid;
        data[1] = (byte) (vid >> 8);
        data[2] = (byte) pid;
        data[3] = (byte) (pid >> 8);
        System.arraycopy(body, 0, data, 4, body.length);
        // The mask index starts at 0 on the header, so the header bytes are masked too.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ My.getEncryptMask(i));
        }
        return write(file, data);
    }

    /** A copy of data with each byte XORed with the key, as the app scrambles file contents. */
    public static byte[] scrambled(byte[] data, byte[] key) {
        byte[] scrambled = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats. For example, with the 4-byte key "Key7", data byte 4 uses key[0].
            // An empty key throws ArithmeticException from the modulo.
            scrambled[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return scrambled;
    }

    /** Writes bytes to file, making its folders. */
    public static File write(File file, byte[] data) throws IOException {
        // An existing file is truncated and rewritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
