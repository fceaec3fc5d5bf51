/*
 * Runs resumable downloads, one worker thread and one Task per URL, each kept in the tasks map
 * from startLoad until it ends or stopLoad removes it. A Task reads fileInfo.finished to choose
 * where to resume, writes into fileInfo.localPath, and keeps finished and size current on the
 * shared FileInfo as bytes arrive. The stopped flag, guarded by the Task's own lock, is checked
 * before every write and again on the main thread before any event goes out. So once stopLoad
 * returns, neither the file nor the listeners hear more from that Task; a later startLoad resumes
 * from the updated finished count.
 */
package com.elrofen.app.bleoverseascontrol.policy.load;

import android.os.Handler;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.policy.load.event.OnLoadEvent;
import com.elrofen.downloadlib.bean.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Plain HTTP downloads to FileInfo.localPath, one thread per URL. A paused download resumes from
 * the bytes its FileInfo already holds (Range header). States go out as OnLoadEvent on EventBus,
 * delivered on the main thread.
 */
public class LoadManager {
    private static LoadManager instance;
    // url -> the download running for it
    private final Map<String, Task> tasks = new HashMap<>();

    public static synchronized LoadManager getInstance() {
        if (instance == null) {
            instance = new LoadManager();
        }
        return instance;
    }

    /** Starts the download, or resumes it where the file ends; nothing if it already runs. */
    public void startLoad(FileInfo fileInfo) {
        // The check and the insert share one lock, so two quick calls for the same URL cannot both
        // start a thread.
        synchronized (tasks) {
            if (tasks.containsKey(fileInfo.url)) {
                return;
            }
            Task task = new Task(fileInfo);
            tasks.put(fileInfo.url, task);
            // The Task is in the map before its thread runs, so end always finds it there unless
            // stopLoad took it out.
            new Thread(task, "LoadManager").start();
        }
    }

    /** Pauses the download: no byte is written after this returns. */
    public void stopLoad(FileInfo fileInfo) {
        Task task;
        synchronized (tasks) {
            // Removed from the map first, so a startLoad right after the pause builds a fresh Task
            // that resumes from fileInfo.finished.
            task = tasks.remove(fileInfo.url);
        }
        if (task == null) {
            return;
        }
        // Taking the Task's lock waits out a write in progress; once stopped is set, the loop
        // returns before its next write.
        synchronized (task) {
            task.stopped = true;
        }
        // Posted directly, not through Task.post, which would drop it because stopped is already
        // true.
        EventBus.getDefault().post(new OnLoadEvent(3, task.fileInfo));
    }

    private class Task implements Runnable {
        final FileInfo fileInfo;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Read and written only under the Task's monitor; set once by stopLoad and never cleared.
         */
        boolean stopped;

        Task(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            File file = new File(fileInfo.localPath);
            HttpURLConnection conn = null;
            OutputStream out = null;
            // Failures before the body starts report 1; once bytes are being copied the code
            // becomes 5.
            int failCode = 1;
            try {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // Resume point: 40000 bytes already on disk gives a Range of bytes=40000-.
                long done = fileInfo.finished;
                conn = (HttpURLConnection) new URL(fileInfo.url).openConnection();
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int status = conn.getResponseCode();
                // A 416 means the server has nothing past that offset; size becomes done, so
                // progress reads full, and the download ends as finished.
                if (status == 416) {
                    // the file already holds every byte
                    fileInfo.finished = done;
                    fileInfo.size = done;
                    end(6);
                    return;
                }
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + status);
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    done = 0; // the server sends the whole file again
                }
                // Content-Length counts only the bytes still to come, so size adds the resume
                // offset: 40000 done and 60000 sent gives 100000. An unknown length (-1) leaves
                // size unchanged.
                long length = conn.getContentLengthLong();
                if (length >= 0) {
                    fileInfo.size = done + length;
                }
                // Reset to 0 when a 200 answered a range request, so progress restarts along with
                // the rewritten file.
                fileInfo.finished = done;
                InputStream in = conn.getInputStream();
                // A pause that landed during the connect is caught here before the file is opened;
                // the file is appended to only when resuming, otherwise it is truncated.
                synchronized (this) {
                    if (stopped) {
                        return;
                    }
                    out = new FileOutputStream(file, done > 0);
                }
                // The return on pause above still runs finally, which disconnects conn; out is
                // still null there.
                post(0);
                failCode = 5;
                byte[] buf = new byte[8192];
                // Starts at -1 so the first buffer always posts a progress event.
                long posted = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    synchronized (this) {
                        if (stopped) {
                            return;
                        }
                        out.write(buf, 0, n);
                        fileInfo.finished += n;
                    }
                    // one progress event per percent (per buffer when the size is unknown)
                    long step = fileInfo.size > 0 ? fileInfo.finished * 100 / fileInfo.size : fileInfo.finished;
                    // With size 100000, finished 8192 gives step 8, so an event goes out when the
                    // percent changes, not on every buffer.
                    if (step != posted) {
                        posted = step;
                        post(2);
                    }
                }
                // Closed and nulled before end, so finally does not close it twice; a failing
                // close still reports 5.
                out.close();
                out = null;
                end(6);
            } catch (IOException e) {
                // An IOException from the connect, a bad status or a read ends with the current
                // failCode; end drops it if the Task was paused.
                end(failCode);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Delivers on the main thread, where the pause is tapped, unless paused by then (stopLoad
         * has then posted 3): an event already on its way when the pause lands is dropped.
         */
        private void post(final int code) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Task.this) {
                        if (stopped) {
                            return;
                        }
                    }
                    EventBus.getDefault().post(new OnLoadEvent(code, fileInfo));
                }
            });
        }

        /** The download is over: a later startLoad for the URL starts afresh. */
        private synchronized void end(int code) {
            // A paused Task is already out of the map, and its URL may now belong to a new Task,
            // so it must not remove that entry.
            if (stopped) {
                return;
            }
            // Takes tasks while holding this Task's lock; stopLoad releases tasks before it locks
            // a Task, so the two never wait on each other.
            synchronized (tasks) {
                tasks.remove(fileInfo.url);
            }
            post(code);
        }
    }
}
