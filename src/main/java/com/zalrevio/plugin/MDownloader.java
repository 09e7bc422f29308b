/*
 * Runs four JavaScript actions for a Cordova app: it downloads a JSON document over HTTP and
 * streams it into CommonDataDownloadLogic with a target database path, parses local JSON files the
 * same way, queues file downloads on the shared TransferUtils instance, and interrupts such a
 * queue by id. onExecute reads the arguments, turns relative paths into absolute ones, picks GET
 * or POST, and hands off to a method that does its work on the Cordova thread pool. Results go
 * back through callback with the START, SUCCESS, ERROR and PROGRESS codes, and the two parsing
 * paths call LogCatch start before parsing and end after it returns.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.JSONReaderScanner;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import io.sqlc.LogCatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDownloader extends MCordovaPlugin {

    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";

    private static final String PARAM_MODE = "mode";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_METHOD = "httpMethod";
    /**
     * Values of the httpMethod option; onExecute treats any value other than GET_METHOD as POST,
     * so for example 5 is sent as a POST.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;

    /**
     * Status codes given as the first argument to callback; only downloadFile reports PROGRESS.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;
    private String action;
    private JSONArray paramsJson;

    //修改解析器的读写缓冲区大小
    @Override
    protected void pluginInitialize() {
        // BUF_INIT_LEN is a static field, so setting it to 16384 affects every fastjson reader in
        // the process, not only those made here.
        JSONReaderScanner.BUF_INIT_LEN = 16 * 1024;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean validAction = true;
        // These fields hold the arguments of the most recent call only. downloadData and
        // downloadDataFromFiles copy them before their background task starts, so each task logs
        // its own call.
        this.action = action;
        this.paramsJson = args;
        if (ACTION_DOWNLOAD.equals(action)) {
            String url = args.getString(0);
            String path = args.getString(1);
            //转换文件存放路径
            path = FileUtils.getAbsolutePath(path);
            int httpMethod = GET_METHOD;
            // The third argument is optional; without it the request is a GET.
            JSONObject params = args.optJSONObject(2);
            if (params != null) {
                httpMethod = params.optInt(PARAM_METHOD, GET_METHOD);
            }
            if (httpMethod == GET_METHOD) {
                downloadData(url, path, callbackContext, httpMethod, null, null);
            } else {
                downloadData(url, path, callbackContext, httpMethod, JSONUtils.toMap(params.getJSONObject("httpBodyFields")),
                        JSONUtils.toMap(params.optJSONObject("httpHeaderFields")));
            }

        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            JSONArray paramsArray = args.getJSONArray(0);
            JSONObject extra = args.optJSONObject(1);
            // mode defaults to 0 and is passed to TransferUtils.download as is.
            int mode = 0;
            int httpMethod = GET_METHOD;
            if (extra != null) {
                mode = extra.optInt(PARAM_MODE, 0);
                httpMethod = extra.optInt(PARAM_METHOD, GET_METHOD);
            }
            if (httpMethod == GET_METHOD) {
                downloadFile(paramsArray, mode, callbackContext, httpMethod, null, null);
            } else {
                downloadFile(paramsArray, mode, callbackContext, httpMethod, JSONUtils.toMap(extra.getJSONObject("httpBodyFields")),
                        JSONUtils.toMap(extra.optJSONObject("httpHeaderFields")));
            }
        } else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            JSONArray pathArray = args.getJSONArray(0);
            String path = args.getString(1);
            path = FileUtils.getAbsolutePath(path);
            downloadDataFromFiles(pathArray, path, callbackContext);
        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong returns 0 when the first argument is absent or not a number, and that 0 is
            // still sent to interruptTransfer.
            long queueId = args.optLong(0);
            interruptDownload(queueId, callbackContext);
        } else {
            validAction = false;
        }
        return validAction;
    }

    /**
     * 打断正在执行的下载队列
     */
    private void interruptDownload(long queueId, CallbackContext callbackContext) {
        TransferUtils.TransferResult transferResult =
                TransferUtils.getInstance().interruptTransfer(queueId);
        // A null result means nothing was stopped, so the caller gets an error rather than a
        // result object.
        if (transferResult != null) {
            success(callbackContext, transferResult.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    private void downloadDataFromFiles(final JSONArray pathArray, final String dataBasePath, final CallbackContext callbackContext) {
        final String callAction = action;
        final String callParams = paramsJson.toString();
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // The three lists are filled at the same index for each file, so the finally block
                // can close a file's reader and both streams together.
                List<JSONReader> readers = new ArrayList<>();
                List<InputStream> streams = new ArrayList<>();
                List<InputStreamReader> iReaders = new ArrayList<>();
                try {
                    long readStart = System.currentTimeMillis();
                    callback(START, callbackContext, true);
                    for (int i = 0; i < pathArray.length(); i++) {
                        String path = pathArray.getString(i);
                        path = FileUtils.getAbsolutePath(path);
                        // The check runs before opening: with paths [a, b] where b is missing, a
                        // is opened, ERROR is sent, the method returns without parsing, and
                        // finally still closes a.
                        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            //文件不存在
                            return;
                        }
                        InputStream stream = new FileInputStream(new File(path));
                        InputStreamReader reader = new InputStreamReader(stream);
                        JSONReader jsonReader = new JSONReader(reader);
                        readers.add(jsonReader);
                        streams.add(stream);
                        iReaders.add(reader);
                    }
                    long readEnd = System.currentTimeMillis();
                    L.d(TAG, "read file" + (readEnd - readStart) + "ms");
                    LogCatch.getInstance().start(MDownloader.this.cordova.getActivity(), callAction,
                            callParams);
                    // Parsing starts only after every file has been opened, and all readers are
                    // passed at once.
                    CommonDataDownloadLogic.parseMultipleJson(dataBasePath, readers);
                    LogCatch.getInstance().end(MDownloader.this.cordova.getActivity());

                    callback(SUCCESS, callbackContext, true);

                } catch (Exception e) {
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                } finally {
                    long closeStart = System.currentTimeMillis();
                    // Each opened file is closed from the outermost wrapper inward, also when a
                    // later path is missing or parsing fails.
                    for (int i = 0; i < readers.size(); i++) {
                        JSONReader jsonReader = readers.get(i);
                        InputStreamReader inputStreamReader = iReaders.get(i);
                        InputStream inputStream = streams.get(i);
                        // Closed outside the try because JSONReader.close declares no IOException;
                        // an IOException from the inner streams is only logged, so the loop goes
                        // on to the next file.
                        jsonReader.close();
                        try {
                            inputStreamReader.close();
                            inputStream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadDataFromFiles close Stream Exception:", e);
                        }
                    }
                    long closeEnd = System.currentTimeMillis();
                    L.d(TAG, "close stream" + (closeEnd - closeStart) + "ms");
                }
            }
        });
    }


    private void downloadData(final String url, final String dataBasePath, final CallbackContext callbackContext,
                              final int httpMethod, final Map body, final Map header) {
        final String callAction = action;
        final String callParams = paramsJson.toString();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // START is sent before the request, so the caller sees it even when the request
                // later fails.
                callback(START, callbackContext, true);
                InputStream is = null;
                InputStreamReader reader = null;
                JSONReader jsonReader = null;
                long start = System.currentTimeMillis();
                try {
                    Response response;
                    // A GET sends neither body nor headers; they were passed as null from
                    // onExecute.
                    if (httpMethod == GET_METHOD) {
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, body, header);
                    }

                    // OkHttp counts codes 200 to 299 as successful; the body stream is read by the
                    // parser as it arrives rather than being loaded first.
                    if (response.isSuccessful()) {
                        is = response.body().byteStream();
                        long parseStart = System.currentTimeMillis();
                        L.i(TAG, "downloadData request used time:" + (parseStart - start) + "ms");
                        reader = new InputStreamReader(is);
                        jsonReader = new JSONReader(reader);
                        LogCatch.getInstance().start(MDownloader.this.cordova.getActivity(), callAction,
                                callParams);
                        // The returned rule is only logged.
                        CommonDataRule complete = CommonDataDownloadLogic.parseJson(dataBasePath, jsonReader);
                        LogCatch.getInstance().end(MDownloader.this.cordova.getActivity());
                        L.d(TAG, "onParseComplete rules:" + complete);
                        callback(SUCCESS, callbackContext, true);
                        long parseEnd = System.currentTimeMillis();
                        L.i(TAG, "downloadData parseJson used time:" + (parseEnd - parseStart) + "ms");
                    } else {
                        // On a non-2xx reply, for example 404, the caller gets error() with the
                        // url instead of an ERROR callback, and the body is closed here because is
                        // stays null and finally would not close it.
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                } catch (MResponseException e1) {
                    L.e(TAG, "MResponseException", e1);
                    callback(ERROR, callbackContext, false, e1.toJson());
                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {
                    L.d(TAG, "downloadData total used time: " + (System.currentTimeMillis() - start) + "ms");
                    // Each close is guarded because a failure may happen before the object exists;
                    // if the request itself throws, all three are still null.
                    if (jsonReader != null) {
                        jsonReader.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }
            }
        });
    }

    private void downloadFile(final JSONArray args, final int mode, final CallbackContext callbackContext,
                              final int httpMethod, final Map bodyParams, final Map headerParams) {
        // Unlike the other two download paths, this one does not use LogCatch.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    // Every entry must have url and path; a missing one throws JSONException
                    // before any download is queued, because all beans are built first.
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject obj = args.getJSONObject(i);
                        String url = obj.getString(PARAM_URL);
                        String path = obj.getString(PARAM_PATH);
                        //转换为绝对路径
                        path = FileUtils.getAbsolutePath(path);
                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        // The whole entry object is kept so each callback can echo it back and the
                        // caller can tell which file it refers to.
                        bean.params = obj;
                        beans.add(bean);
                    }
                    L.d(TAG, "beans:" + beans);
                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject params) {
                            L.i(TAG, "onStart...");
                            callback(START, callbackContext, true, params);
                        }

                        @Override
                        public void onProgress(int index, int length, TransferUtils.FileBean bean) {
                            // Reports the entry being transferred together with index and length.
                            callback(PROGRESS, callbackContext, true, bean.params, index, length);
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int httpCode, String errorMsg) {
                            L.e(TAG, "下载失败：" + errorMsg + ", obj:" + bean.params);
                            // The error JSON carries the HTTP code and message next to the failed
                            // entry.
                            callback(ERROR, callbackContext, true, bean.params, getErrJson(httpCode, errorMsg));
                        }
                    }, httpMethod, bodyParams, headerParams);
                } catch (JSONException e) {
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }

}
