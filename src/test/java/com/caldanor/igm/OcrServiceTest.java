/*
 * Tests how the OCR plugins turn service replies into page callbacks without contacting their real
 * host. setUp starts a loopback HttpServer whose handler records each decoded request body and
 * answers with the status and reply the test has set. recognise builds the plugin's private
 * HttpCallback by reflection, posts a POST_FORM request to that server through RequestManager and
 * waits for the resulting JavaScript. A test must assign reply before calling recognise, because
 * the handler reads it when the request arrives.
 */
package com.caldanor.igm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldanor.cbhycp.plugins.ocr.IdCardOcrService;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.plugins.http.ReqCallBack;
import com.caldanor.igm.plugins.http.RequestManager;
import com.caldanor.igm.support.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The OCR services' reply handling. Their fixed outside host is never called: the plugin's own
 * ReqCallBack goes through RequestManager.requestAsyn (POST_FORM) to a loopback server giving the
 * service's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrServiceTest {

    private HttpServer ocr;
    private final List<String> posted = new ArrayList<>();
    /**
     * volatile because the test thread writes status and reply while the server's handler thread
     * reads them. The status starts at 200, and one test switches it to 500.
     */
    private volatile int status = 200;
    private volatile String reply;
    private IgmCoreActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which recognise reads back through getAddress.
        ocr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ocr.createContext("/", ex -> {
            // The form body is URL-decoded, so tests can match plain fields such as api_key=k1.
            posted.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            byte[] body = reply.getBytes(UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        ocr.start();
        activity = AppTest.startCore();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port without waiting for open exchanges.
        ocr.stop(0);
    }

    /** The plugin's own HttpCallback (inner class), set to answer the page's callback. */
    private static ReqCallBack pluginCallback(String plugin, String callback) throws Exception {
        Object service = PluginManager.getPluginEntry(plugin);
        // HttpCallback is a non-static inner class, so its constructor takes the enclosing service
        // instance as its only parameter. It is not accessible from here, hence setAccessible.
        Constructor<?> make = Class.forName(service.getClass().getName() + "$HttpCallback")
                .getDeclaredConstructor(service.getClass());
        make.setAccessible(true);
        Object cb = make.newInstance(service);
        Method set = cb.getClass().getDeclaredMethod("setCallBack", String.class);
        set.setAccessible(true);
        // setCallBack names the page callback the reply is sent to, here ocrCb.
        set.invoke(cb, callback);
        return (ReqCallBack) cb;
    }

    private String recognise(String plugin, String params) throws Exception {
        // Cleared first, so waitJs can only find this request's callback.
        AppTest.clearJs();
        RequestManager.getInstance(activity).requestAsyn("http://127.0.0.1:" + ocr.getAddress().getPort() + "/ocr",
                "POST_FORM", params, pluginCallback(plugin, "ocrCb"));
        return HttpTransferTest.waitJs("ocrCb");
    }

    @Test
    public void idCardReplyGivesFirstCard() throws Exception {
        File img = new File(FileUtil.ROOT_FOLDER, "card.jpg");
        // The image content itself is irrelevant: its base64 form, SlBFRw==, is what the posted
        // form must carry.
        Files.write(img.toPath(), "JPEG".getBytes(UTF_8));
        String params = "{\"api_key\":\"k1\",\"image_base64\":\"" + IdCardOcrService.encodeBase64File(img.getPath()) + "\"}";
        reply = "{\"cards\":[{\"name\":\"张三\",\"id_card_number\":\"110101199001011234\"}]}";
        String js = recognise("IdCardOcrService", params);
        // The first card's name and number reach the page, with ocrCb as the last argument.
        assertTrue(js, js.contains("张三") && js.contains("110101199001011234") && js.endsWith(",'ocrCb')"));
        assertTrue(posted.get(0), posted.get(0).contains("api_key=k1") && posted.get(0).contains("image_base64=SlBFRw=="));
    }

    @Test
    public void plateRepliesAndFailures() throws Exception {
        reply = "{\"results\":[{\"license_plate_number\":\"京A12345\"}]}";
        assertEquals("javascript:commAsyncCallback('京A12345','ocrCb')", recognise("NumberCarOcrService", "{}"));
        reply = "{\"results\":[]}";
        // An empty results array yields an empty string, not an error.
        assertEquals("javascript:commAsyncCallback('','ocrCb')", recognise("NumberCarOcrService", "{}"));
        // The status stays 500 for the rest of this test, and the failure reaches the page as text
        // containing HTTP 500.
        status = 500;
        String js = recognise("NumberCarOcrService", "{}");
        assertTrue(js, js.contains("HTTP 500"));
    }
}
