/*
 * A lazily created singleton holds one OkHttp client and runs three kinds of asynchronous call:
 * form posts, multipart uploads and downloads to a file. Each call builds its URL through fullUrl
 * and its fields from a JSON object string, then enqueues on OkHttp's threads. Every outcome goes
 * through success, failed or progress, which post to a main-looper handler, so all callbacks run
 * on the main thread in the order they were posted. Upload and download may use a derived client
 * carrying the per-request timeout, and they return the Call so it can be cancelled.
 */
package com.caldanor.igm.plugins.http;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.utils.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;

/**
 * OKHTTP请求管理：表单请求、带进度的文件上传和下载。
 * 相对路径的url前面拼接服务器地址 Global.serverUrl，回调都在主线程中执行。
 */
public class RequestManager {

    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile RequestManager mInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mHandler;

    private RequestManager(Context context) {
        mOkHttpClient = new OkHttpClient();
        // Only the context's main looper is kept. Later calls with other contexts get the instance
        // built from the first one.
        mHandler = new Handler(context.getMainLooper());
    }

    public static RequestManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    mInstance = new RequestManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 异步请求
     *
     * @param url         请求地址
     * @param requestType 请求类型，支持 POST_FORM（表单提交）
     * @param paramsJson  参数，JSON对象字符串
     * @param callBack    结果回调
     */
    public void requestAsyn(String url, String requestType, String paramsJson, ReqCallBack callBack) {
        // Any other type, including null, fails through the main thread without touching the
        // network.
        if (!"POST_FORM".equals(requestType)) {
            failed(callBack, "不支持的请求类型：" + requestType);
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params(paramsJson).entrySet()) {
            // Values are stringified: numbers and booleans as their text, nested objects as JSON,
            // and null as "null".
            builder.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Request request = new Request.Builder().url(fullUrl(url)).post(builder.build()).build();
        // Uses the base client, so HttpConfig timeouts do not apply to form posts.
        mOkHttpClient.newCall(request).enqueue(new ResultCallback(callBack));
    }

    /**
     * 上传文件（multipart表单，参数作为表单字段，文件字段名为file）
     *
     * @return 当前请求，可用于取消
     */
    public Call upLoadFile(String url, List<File> files, String paramsJson, HttpConfig config, ProgressCallback callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params(paramsJson).entrySet()) {
            builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
        }
        for (File file : files) {
            // Each file becomes its own part under the same field name "file", typed octet-stream,
            // with its own name as the filename.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET_STREAM));
        }
        Request request = new Request.Builder().url(fullUrl(url))
                .post(new ProgressRequestBody(builder.build(), callBack)).build();
        Call call = client(config).newCall(request);
        call.enqueue(new ResultCallback(callBack));
        return call;
    }

    /**
     * 下载文件（GET，参数作为查询参数），保存到destDir下，文件名取url的最后一段；
     * 成功时回调保存后的文件路径
     *
     * @return 当前请求，可用于取消
     */
    public Call downLoadFile(String url, final String destDir, String paramsJson, HttpConfig config, final ProgressCallback callBack) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(fullUrl(url)).newBuilder();
        for (Map.Entry<String, Object> entry : params(paramsJson).entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Call call = client(config).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                failed(callBack, e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // The name is the last path segment of the request URL, and query parameters do
                // not affect it, so a path ending in report.pdf with a query saves report.pdf in
                // destDir.
                List<String> segments = call.request().url().pathSegments();
                File file = new File(destDir, segments.get(segments.size() - 1));
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        failed(callBack, "HTTP " + r.code() + " " + r.message());
                        return;
                    }
                    // Creates destDir if needed before the file is opened.
                    file.getParentFile().mkdirs();
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until the final done report of 100.
                    long total = r.body().contentLength();
                    long current = 0;
                    long start = System.currentTimeMillis();
                    int lastProgress = -1;
                    byte[] buf = new byte[8192];
                    int len;
                    try (InputStream is = r.body().byteStream(); OutputStream os = new FileOutputStream(file)) {
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            current += len;
                            // The last reported percentage is kept so only changes are posted. For
                            // 20000 bytes read in 8192-byte chunks, the loop reports 40, 81 and
                            // 100.
                            lastProgress = progress(callBack, current, total, start, false, lastProgress);
                        }
                    }
                    // Reported after the streams close, so done=true comes once the file is fully
                    // written, and before success on the same handler.
                    progress(callBack, current, total, start, true, lastProgress);
                    success(callBack, file.getAbsolutePath());
                } catch (IOException e) {
                    // A partly written file is removed on any read or write error.
                    file.delete();
                    failed(callBack, e.toString());
                }
            }
        });
        return call;
    }

    private static JSONObject params(String paramsJson) {
        JSONObject params = JSON.parseObject(paramsJson);
        // A null parse result, such as for a null string, becomes an empty object, so the loops
        // add nothing.
        return params == null ? new JSONObject() : params;
    }

    /**
     * URL以http://或https://开头时视为全路径，否则拼接服务器地址
     */
    private static String fullUrl(String url) {
        // Any other url is plainly appended to Global.serverUrl, with no slash added or removed
        // between them.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return Global.serverUrl + url;
    }

    private OkHttpClient client(HttpConfig config) {
        // A null config, or a timeout of zero or below, reuses the shared client.
        if (config == null || config.getTimeout() <= 0) {
            return mOkHttpClient;
        }
        // newBuilder shares the base client's connection pool and dispatcher. Only the three
        // timeouts differ, and all get the same value, such as 30000 ms.
        return mOkHttpClient.newBuilder()
                .connectTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    private void success(final ReqCallBack callBack, final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqSuccess(result);
            }
        });
    }

    private void failed(final ReqCallBack callBack, final String errorMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqFailed(errorMsg);
            }
        });
    }

    /**
     * 进度百分比有变化或传输完成时，在主线程回调进度
     *
     * @return 本次的进度百分比
     */
    private int progress(final ProgressCallback callBack, final long current, final long total, long start,
                         final boolean done, int lastProgress) {
        // The percentage is truncated, so 512 of 2048 bytes gives 25. With no known total it is 0
        // until done, then 100.
        final int progress = total > 0 ? (int) (current * 100 / total) : (done ? 100 : 0);
        if (progress != lastProgress || done) {
            // Average bytes per second since start. max(1, ...) avoids division by zero when under
            // 1 ms has passed; 512 bytes after 250 ms gives 2048.
            final long speed = current * 1000 / Math.max(1, System.currentTimeMillis() - start);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onReqProgress(progress, current, total, speed, done);
                }
            });
        }
        // Returned even when nothing was posted, so the caller can compare against it next time.
        return progress;
    }

    /**
     * 普通请求的结果：成功时回调响应内容，HTTP错误、IO错误及取消时回调失败
     */
    private class ResultCallback implements Callback {
        private final ReqCallBack callBack;

        ResultCallback(ReqCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            // OkHttp also reports cancellation here, so a cancelled call ends in onReqFailed.
            failed(callBack, e.toString());
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) {
            try (Response r = response) {
                if (r.isSuccessful()) {
                    // The body is read fully as a string before try-with-resources closes the
                    // response.
                    success(callBack, r.body().string());
                } else {
                    failed(callBack, "HTTP " + r.code() + " " + r.message());
                }
            } catch (IOException e) {
                failed(callBack, e.toString());
            }
        }
    }

    /**
     * 写出请求体时回调上传进度
     */
    private class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressCallback callBack;

        ProgressRequestBody(RequestBody delegate, ProgressCallback callBack) {
            this.delegate = delegate;
            this.callBack = callBack;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(@NotNull BufferedSink sink) throws IOException {
            // Each call to writeTo counts from zero, with its own sink and start time.
            final long total = contentLength();
            final long start = System.currentTimeMillis();
            CountingSink countingSink = new CountingSink(sink, total, start);
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegate.writeTo(bufferedSink);
            // Flushing pushes the buffer's remaining bytes through the counting sink to the real
            // sink. Without it, the tail would be neither sent nor counted before the done report.
            bufferedSink.flush();
            progress(callBack, countingSink.current, total, start, true, countingSink.lastProgress);
        }

        private class CountingSink extends ForwardingSink {
            private final long total;
            private final long start;
            long current;
            int lastProgress = -1;

            CountingSink(BufferedSink sink, long total, long start) {
                super(sink);
                this.total = total;
                this.start = start;
            }

            @Override
            public void write(@NotNull Buffer source, long byteCount) throws IOException {
                // Counts only after the downstream write returns, so current never includes bytes
                // that failed to write.
                super.write(source, byteCount);
                current += byteCount;
                // Runs on OkHttp's writing thread; progress only posts to the main thread.
                lastProgress = progress(callBack, current, total, start, false, lastProgress);
            }
        }
    }
}
