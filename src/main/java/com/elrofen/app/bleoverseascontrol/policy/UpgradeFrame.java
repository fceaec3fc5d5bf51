/*
 * Cuts the firmware into frames and fails the upgrade if the scooter goes quiet. start() loads the
 * whole file and arms a 10-second timer. Each call to getStartData, getNextData or getNowData
 * builds one frame and restarts that timer. When the timer fires, or the file cannot be read,
 * stop() drops the file and the listener hears failed() on the main thread.
 */
package com.elrofen.app.bleoverseascontrol.policy;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Cuts a controller firmware file into the frames BleService sends after the scooter's UAS replies.
 * Start frame (text): "AT+OKUPS=<type>,<file size>,<frame count>,<sum of all bytes & 0xFFFF>$\r\n".
 * Data frame n (1..count, binary): n as 2 big-endian bytes, up to FRAME_SIZE file bytes, then the
 * sum of those bytes & 0xFF. The percent is on a 0..20000 scale (the screen divides by 200).
 */
public class UpgradeFrame {

    private static final int FRAME_SIZE = 128;
    // The scooter answers each frame; silence for this long fails the upgrade.
    private static final long ANSWER_TIME = 10000;

    private final int type;
    private final String path;
    /**
     * A main-looper handler, so timeouts and failure callbacks run on the main thread whatever
     * thread calls in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnUpgradeListener listener;
    private byte[] file;
    private int count;
    // Number of the last data frame handed out; 0 while only the start frame went out.
    private int index;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail("The scooter stopped answering");
        }
    };

    public UpgradeFrame(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public void setOnUpgradeListener(OnUpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the file and waits for the scooter's first answer. A failure is reported after the
     * caller's start sequence, from the main looper.
     */
    public void start() {
        index = 0;
        try {
            RandomAccessFile f = new RandomAccessFile(path, "r");
            try {
                // The whole file is read into one array, because every frame is later cut from it
                // by offset.
                file = new byte[(int) f.length()];
                f.readFully(file);
            } finally {
                f.close();
            }
        } catch (IOException e) {
            file = null;
        }
        if (file == null || file.length == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail("Cannot read the upgrade file");
                }
            });
            return;
        }
        // Rounds up: a 300-byte file gives (300 + 127) / 128 = 3 frames of 128, 128 and 44 bytes.
        count = (file.length + FRAME_SIZE - 1) / FRAME_SIZE;
        waitAnswer();
    }

    public void stop() {
        // Removes the pending timeout and any queued failure post, then drops the file, so later
        // frame requests throw IOException.
        handler.removeCallbacksAndMessages(null);
        file = null;
    }

    public byte[] getStartData() throws IOException {
        checkFile();
        index = 0;
        int sum = 0;
        // & 0xFF treats each byte as 0..255, so negative Java bytes do not lower the sum.
        for (byte b : file)
            sum += b & 0xFF;
        waitAnswer();
        return ("AT+OKUPS=" + type + "," + file.length + "," + count + "," + (sum & 0xFFFF) + "$\r\n").getBytes();
    }

    /**
     * Returns null after the last frame.
     */
    public byte[] getNextData() throws IOException {
        checkFile();
        // Once the last data frame has gone out, index equals count, so this returns null without
        // moving index.
        if (index >= count)
            return null;
        index++;
        return getNowData();
    }

    public byte[] getNowData() throws IOException {
        if (index == 0)
            return getStartData();
        checkFile();
        // For frame 3 of the 300-byte file, from is 256 and len is min(128, 44) = 44, giving a
        // 47-byte frame.
        int from = (index - 1) * FRAME_SIZE;
        int len = Math.min(FRAME_SIZE, file.length - from);
        byte[] frame = new byte[len + 3];
        // High byte, then low byte: frame 300 is sent as 0x01, 0x2C.
        frame[0] = (byte) (index >> 8);
        frame[1] = (byte) index;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            frame[i + 2] = file[from + i];
            sum += file[from + i] & 0xFF;
        }
        frame[len + 2] = (byte) sum;
        waitAnswer();
        return frame;
    }

    public int getPercent() {
        // Computed in long so the product cannot overflow; with 3 frames, after frame 2 it is 2 *
        // 20000 / 3 = 13333.
        return count == 0 ? 0 : (int) (index * 20000L / count);
    }

    private void checkFile() throws IOException {
        if (file == null)
            throw new IOException("upgrade file not loaded: " + path);
    }

    private void waitAnswer() {
        // Removing first makes every frame restart the full wait instead of leaving an earlier
        // timeout pending.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ANSWER_TIME);
    }

    private void fail(String message) {
        stop();
        if (listener != null)
            listener.failed(message);
    }

    public interface OnUpgradeListener {
        void failed(String message);
    }
}
