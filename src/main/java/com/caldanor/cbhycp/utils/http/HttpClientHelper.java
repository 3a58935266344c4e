/*
 * Connects a WebView page to HTTP through OkHttp. It handles JSON posts, file downloads into a
 * folder under the app root, and multipart uploads, and enqueues each one asynchronously. Results
 * go back to the page by loading a javascript: URL, in most paths built by callbackScript, and
 * callbacks running on OkHttp's threads post that load to the WebView. Constructing an instance
 * sets the static base path and connect timeout that every instance shares, so one must exist
 * before any request. Posts reuse one lazily built static client, downloads and uploads each build
 * a new one, and all of these clients share the static cookie list under a class-wide lock.
 */
package com.caldanor.cbhycp.utils.http;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.NetworkUtil;
import com.caldanor.cbhycp.utils.StringUtil;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.igm.core.engine.IgmWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * 使用OKHTTP
 */
public class HttpClientHelper {

    /**
     * Overwritten by every constructor call and read by isInsideBasePath, so it is null until the
     * first instance is built.
     */
    private static String basePath;

    private Context ctx;
    private IgmWebView webView;

    public HttpClientHelper(Context ctx, final IgmWebView webView) {
        this.ctx = ctx;
        this.webView = webView;

        basePath = FileUtil.ROOT_FOLDER;
        // The value falls back to 3000 ms when the key is missing. A value that is not a decimal
        // integer makes Integer.valueOf throw. The value only reaches clients built afterwards, so
        // the cached post client keeps whatever timeout it was created with.
        timeout = ConfigUtils.getValue("http.async.timeout.ms") == null ? 3000 : Integer.valueOf(ConfigUtils.getValue("http.async.timeout.ms"));
    }

    /**
     * This is the connect timeout in milliseconds used before any instance has read the config.
     */
    private static int timeout = 3000;   //default

    /**
     * the shared instance of {OkHttpClient}
     */
    private static OkHttpClient mOkHttpClient;

    /**
     * default cookie
     */
    public static String cookie = "";

    private static final String CACHE = ".tmp";

    private static final String[] allowedContentTypes = new String[]{".*"};

    /**
     * After each save the list is replaced rather than changed in place, and it is only read
     * through the copy in loadForRequest.
     */
    private static List<Cookie> cookies = new ArrayList<>();

    /**
     * 调用页面的commHttpPostAsyncCallback，两个参数都作为JS字符串传入
     */
    public static String callbackScript(String msg, String callback) {
        // JSON here is the field of the request's media type, so fastjson is named in full
        return "javascript:commHttpPostAsyncCallback(" + com.alibaba.fastjson.JSON.toJSONString(msg) + ","
                + com.alibaba.fastjson.JSON.toJSONString(callback) + ")";
    }

    /**
     * creates a new {OkHttpClient} sharing the static cookie list
     */
    private OkHttpClient newOkHttpClient() {
        // Only the connect timeout is set here, so read and write timeouts stay at OkHttp's
        // defaults.
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // 各请求线程共用同一份cookie，存取时加锁
                        synchronized (HttpClientHelper.class) {
                            HttpClientHelper.cookies.addAll(list);
                            // Rebuilding through a LinkedHashSet drops entries that are equal in
                            // every field and keeps first-seen order. A cookie resent with a
                            // different value is therefore kept beside the old one.
                            HttpClientHelper.cookies = new ArrayList<>(new LinkedHashSet<Cookie>(HttpClientHelper.cookies));
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        synchronized (HttpClientHelper.class) {
                            // Returns a copy so OkHttp can iterate it outside the lock while
                            // another thread saves.
                            return new ArrayList<>(HttpClientHelper.cookies);
                        }
                    }
                })
                .followRedirects(true)
                .build();
    }

    /**
     * This media type, not fastjson's class, is what the bare name JSON refers to inside this
     * class.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * async Post with callback
     *
     * @param url
     * @param json
     * @param callback
     */
    public void asyncHttpPost(String url, String json, Callback callback) {
        // The charset in the JSON media type makes the body encoded as UTF-8.
        RequestBody body = RequestBody.create(json, JSON);

        // url is appended to the server root, so callers pass a path relative to Global.serverUrl.
        String requestUrl = Global.serverUrl + url;
        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();
        // The client is created on the first post and reused after that, so a later constructor's
        // timeout does not reach it.
        if (mOkHttpClient == null) {
            mOkHttpClient = newOkHttpClient();
        }
        //可使用带cookie的
        Call call = mOkHttpClient.newCall(request);

        //异步执行
        call.enqueue(callback);
    }

    /**
     * Returns {"retCode":"9"}, the network-failure code from HttpUtils.
     */
    public String getNetworkMsg() {
        JSONObject jo = new JSONObject();
        jo.put(HttpUtils.retCode, HttpUtils.FAILED_NETWORK);
        return jo.toString();
    }

    /**
     * Returns {"retCode":"8"}, the server-failure code.
     */
    public String getFailServerMsg() {
        JSONObject jo = new JSONObject();
        jo.put(HttpUtils.retCode, HttpUtils.FAILED_SERVER);
        return jo.toString();
    }

    //提供App 接口，返回入口到webView的信息
    public void asyncHttpPost(String url, String json, final String callback) {
        //先判断是否存在网络，没有网络时，直接提示网络不给力
        if (!NetworkUtil.isConnect(ctx)) {
            // Only null suppresses the notice here; an empty callback name still loads the script.
            if (callback != null) {
                String msg = getNetworkMsg();
                // This load runs on the caller's thread without webView.post.
                webView.loadUrl(callbackScript(msg, callback));
                //调用web函数
            }
        } else {
            // The page function name travels with the callback object so the reply can be routed
            // to it later.
            MyCallback callbackMy = new MyCallback();
            callbackMy.setCallBack(callback);
            asyncHttpPost(url, json, callbackMy);
        }

    }

    //关于下载文件
    public void asyncDownloadFile(String url, final String filename, final String localPath, final String callback) {
        //先判断是否存在网络
        if (!NetworkUtil.isConnect(ctx)) {
            if (callback != null) {
                String msg = getNetworkMsg();
                // Unlike the other paths, this calls the page function named by callback directly,
                // with the JSON message wrapped in single quotes.
                webView.loadUrl("javascript:" + callback + "('" + msg + "')");
                //调用web函数
            }
            return;
        }
        // basePath and localPath are joined as plain strings, so the separator between them must
        // come from one of them.
        File localFile = new File(basePath + localPath);
        final File targetFile = new File(localFile, filename);
        // Canonical paths resolve "..", so a filename such as "../../x" that lands outside the
        // root gets the error callback and no request is made.
        if (!isInsideBasePath(targetFile)) {
            if (webView != null && !StringUtil.isEmpty(callback)) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(callbackScript(getFileDownErrorMsg(filename, localPath), callback));
                    }
                });
            }
            return;
        }
        // The mkdirs result is not checked. If the folder still cannot be made, the
        // FileOutputStream below throws and the failure callback reports it.
        if (!localFile.exists()) {
            localFile.mkdirs();
        }

        url = Global.serverUrl + url;

        Request request = new Request.Builder().url(url).build();
        // Each download gets a fresh client, which shares the cookie list but not the cached post
        // client.
        Call call = newOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                if (webView == null || StringUtil.isEmpty(callback)) {
                    return;
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(callbackScript(getFileDownErrorMsg(filename, localPath), callback));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status reuses the failure path with a null exception, which onFailure
                // never reads.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                InputStream is = null;
                // The body is copied in 1024-byte chunks straight to disk, so the whole file is
                // never held in memory.
                byte[] buf = new byte[1024];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // An existing file with the same name is overwritten.
                    fos = new FileOutputStream(targetFile);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // 下载完成，需要通过主线程调用web函数（没有回调时只下载）
                    // 页面需要提供一个相关方法
                    if (webView != null && !StringUtil.isEmpty(callback)) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(callbackScript(getFileDownSucessMsg(filename, localPath), callback));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Bytes already written stay in the target file when the copy fails partway.
                    onFailure(call, e);
                } finally {
                    // Each stream is closed in its own try, so an error closing one still lets the
                    // other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    public void asyncUploadFile(final String fileurl, final String params, final String callback) {
        // params goes into the query string as-is, so it must already be URL-safe.
        String url = Global.serverUrl + "filemanager.cmd?method=fileUpload&devicetype=android&parameters=" + params;
        File file = new File(fileurl);
        // The file is read only when OkHttp writes the request, so a missing file surfaces through
        // onFailure.
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
        //现在创建 RequestBody，这个是post请求的实体。
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), fileBody)
                .build();

        final Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = newOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 上传失败
                if (webView == null || StringUtil.isEmpty(callback)) {
                    return;
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The failure message reuses the download error format, with retCode 9,
                        // the file's name and its local source path.
                        webView.loadUrl(callbackScript(getFileDownErrorMsg(file.getName(), fileurl), callback));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // With no page callback, the response is dropped without reading its body.
                if (webView == null || StringUtil.isEmpty(callback)) {
                    return;
                }
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                // 上传完成，回复在本线程读完，再通过主线程调用web函数
                // 页面需要提供一个相关方法
                final String msg;
                try {
                    // The body is read on the OkHttp thread before posting, so the WebView thread
                    // does no network I/O, and the server's text goes to the page unchanged.
                    msg = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                    return;
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(callbackScript(msg, callback));
                    }
                });
            }
        });
    }

    /**
     * Adding a trailing separator to the base stops a sibling such as "root2" from matching base
     * "root". It also means the base folder itself does not count as inside. A canonicalization
     * IOException is treated as outside.
     */
    private static boolean isInsideBasePath(File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example, "a.pdf" into "/docs" gives {"retCode":"1","name":"a.pdf","path":"/docs"}.
     */
    public String getFileDownSucessMsg(String filename, String localPath) {
        JSONObject jo = new JSONObject();
        jo.put(HttpUtils.retCode, HttpUtils.SUCCESS);
        jo.put("name", filename);   // 文件名
        jo.put("path", localPath);  // 下载后存放路径
        return jo.toString();
    }

    /**
     * Every download or upload failure reports the network code 9, whatever the cause.
     */
    public String getFileDownErrorMsg(String filename, String localPath) {
        JSONObject jo = new JSONObject();
        jo.put(HttpUtils.retCode, HttpUtils.FAILED_NETWORK);
        jo.put("name", filename);
        jo.put("path", localPath);
        return jo.toString();
    }

    /**
     * okhttp3.Callback with callback
     */
    class MyCallback implements Callback {
        /**
         * The name of the page function to call; it is set before the call is enqueued.
         */
        private String callback;

        public void setCallBack(String callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            // Without a callback name there is nothing to notify, so failures are silent.
            if (webView == null || StringUtil.isEmpty(callback)) {
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // 请求失败
                    webView.loadUrl(callbackScript(getNetworkMsg(), callback));
                }
            });
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
            if (webView == null || StringUtil.isEmpty(callback)) {
                return;
            }
            // 回复在本线程读完，主线程只调用web函数
            final String msg;
            try {
                // A non-2xx status is reported as a network failure, so the page sees the same
                // message as for a lost connection.
                if (response.isSuccessful()) {
                    msg = response.body().string();
                } else {
                    msg = getNetworkMsg();
                }
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Writes every reply body to standard output.
                    System.out.println("arg2:" + msg);
                    webView.loadUrl(callbackScript(msg, callback));

                }
            });

        }
    }
}
