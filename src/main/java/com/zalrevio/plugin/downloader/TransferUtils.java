package com.zalrevio.plugin.downloader;

import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.plugin.MDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads queues of files, one file after another on the calling thread. Each queue gets an id,
 * sent in the start params as "queueId", by which interruptTransfer stops it.
 */
public class TransferUtils {
    /** mode: keep a file that already exists at its path instead of downloading it again. */
    public static final int MODE_KEEP_EXISTING = 1;

    private static final TransferUtils INSTANCE = new TransferUtils();

    private final AtomicLong nextQueueId = new AtomicLong();
    private final Map<Long, TransferResult> running = new ConcurrentHashMap<>();

    public static TransferUtils getInstance() {
        return INSTANCE;
    }

    public static class FileBean {
        public String url;
        public String localPath;
        /** The caller's own entry, handed back in progress and failure callbacks. */
        public JSONObject params;

        @Override
        public String toString() {
            return "FileBean{url=" + url + ", localPath=" + localPath + "}";
        }
    }

    public interface RequestCallback {
        void onStart(JSONObject params);

        /** index: how many files of the queue are done, this one included; length: the queue's size. */
        void onProgress(int index, int length, FileBean bean);

        void onComplete();

        /** httpCode is -1 when no HTTP answer came. */
        void onFailure(FileBean bean, int httpCode, String errorMsg);
    }

    /**
     * The state of a queue: its id, its size and how many of its files are done.
     */
    public static class TransferResult {
        final long queueId;
        final int total;
        volatile int finished;
        volatile boolean interrupted;

        TransferResult(long queueId, int total) {
            this.queueId = queueId;
            this.total = total;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("queueId", queueId);
                json.put("total", total);
                json.put("finished", finished);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Runs the queue: onStart, then per file onProgress or onFailure, then onComplete. An
     * interrupted queue stops without further callbacks.
     */
    public void download(List<FileBean> beans, int mode, RequestCallback callback, int httpMethod,
                         Map<String, Object> body, Map<String, Object> header) {
        TransferResult queue = new TransferResult(nextQueueId.incrementAndGet(), beans.size());
        running.put(queue.queueId, queue);
        try {
            callback.onStart(queue.toJson());
            for (int i = 0; i < beans.size() && !queue.interrupted; i++) {
                FileBean bean = beans.get(i);
                File file = new File(bean.localPath);
                if (mode != MODE_KEEP_EXISTING || !file.isFile()) {
                    try (Response response = httpMethod == MDownloader.GET_METHOD
                            ? OkHttpUtil.get(bean.url) : OkHttpUtil.post(bean.url, body, header)) {
                        if (!response.isSuccessful()) {
                            callback.onFailure(bean, response.code(), response.message());
                            continue;
                        }
                        save(response.body().byteStream(), file, queue);
                    } catch (IOException e) {
                        if (!queue.interrupted) {
                            callback.onFailure(bean, -1, e.toString());
                        }
                        continue;
                    }
                }
                if (!queue.interrupted) {
                    queue.finished++;
                    callback.onProgress(i + 1, beans.size(), bean);
                }
            }
            if (!queue.interrupted) {
                callback.onComplete();
            }
        } finally {
            running.remove(queue.queueId);
        }
    }

    private void save(InputStream in, File file, TransferResult queue) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File part = new File(file.getPath() + ".part");
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (queue.interrupted) {
                        throw new IOException("interrupted");
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            part.delete();
        }
    }

    /**
     * Stops the running queue queueId and returns its state, or null when no such queue runs.
     */
    public TransferResult interruptTransfer(long queueId) {
        TransferResult queue = running.remove(queueId);
        if (queue != null) {
            queue.interrupted = true;
        }
        return queue;
    }
}
