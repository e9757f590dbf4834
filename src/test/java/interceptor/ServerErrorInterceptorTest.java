/*
 * Runs an OkHttp call through ServerErrorInterceptor in front of a stub interceptor that returns a
 * fixed response with a chosen status code. The test checks that a 404 reaches the caller
 * unchanged, while a 503 makes execute throw an IOException whose message carries the code.
 */
package interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

public class ServerErrorInterceptorTest {

    /**
     * ServerErrorInterceptor is added first, so it wraps the stub and sees the stub's response.
     * The stub builds that response itself without calling proceed, so the URL is never contacted.
     */
    private static Response call(int code) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ServerErrorInterceptor())
                // answers in place of the geoservice, so no socket is opened
                .addInterceptor(chain -> new Response.Builder()
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_1)
                        .code(code)
                        .message("status " + code)
                        .body(ResponseBody.create(MediaType.get("application/json"), "{}"))
                        .build())
                .build();
        return client.newCall(new Request.Builder().url("http://127.0.0.1/geoservice/reverse").build()).execute();
    }

    @Test
    public void serverErrorsFailTheCallOthersPassThrough() throws IOException {
        assertEquals(404, call(404).code());
        try {
            call(503);
            fail("a 5xx answer must fail the call");
        } catch (IOException expected) {
            assertEquals(true, expected.getMessage().contains("503"));
        }
    }
}
