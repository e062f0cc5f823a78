/*
 * Sends RequestParams' output to the backend as an ApiRequest and checks the code in the JSON
 * answer. The header-only params must pass as built, then be refused when one entry is swapped:
 * the user id, the X-DT body, or the token. The plain params are checked only by reading their
 * X-DT as JSON.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.awsomedemo.DemoTool;
import com.android.volley.Request;
import com.bravano.vvportal.AppTest;

import cn.touchv.av4fj92.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the backend reads is what RequestParams built. The signed path's signatures check
 * and its cipher reverses; a request changed after signing is refused.
 */
public class RequestParamsTest extends AppTest {

    /** Sends params as ServerApi does (X- entries as headers) and returns the answer's code. */
    private int send(String path, Map<String, String> params) throws Exception {
        // Holds the answer given to the callback; it stays null until one arrives, which is what
        // await polls for.
        AtomicReference<String> answer = new AtomicReference<>();
        app.addRequest(new ApiRequest(Request.Method.POST, app.getString(R.string.api_base_url) + path, params, new byte[0],
                null, new ApiCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                answer.set(response);
            }

            @Override
            public void onError(Throwable error) {
                // Any error maps to code -1, so a failed request fails the assertions instead of
                // leaving await waiting.
                answer.set("{\"code\":-1}");
            }
        }));
        await(path, () -> answer.get() != null);
        // optInt gives 0 when the answer has no code.
        return new JSONObject(answer.get()).optInt("code");
    }

    @Test
    public void backendReadsWhatRequestParamsBuilt() throws Exception {
        launch();
        HashMap<String, String> params = RequestParams.buildHeaderOnlyParams();
        assertEquals("1", params.get("X-AT"));
        // Two builds carry different X-NO values, so each request gets a fresh one.
        assertNotEquals(RequestParams.buildHeaderOnlyParams().get("X-NO"), params.get("X-NO"));
        assertEquals(1, send("/user/guest", params));
        // The plain path: X-DT is the JSON itself.
        assertEquals(app.appInfo.token, new JSONObject(RequestParams.buildPlainParams().get("X-DT")).get("token"));

        // Each tampered map is a fresh copy, so only one entry differs from the signed params.
        Map<String, String> tampered = new HashMap<>(params);
        tampered.put("X-UID", "1001");
        assertEquals(4001, send("/user/guest", tampered));
        tampered = new HashMap<>(params);
        // A body enciphered under a different key; any code above 1 counts as refused, the exact
        // code is not fixed.
        tampered.put("X-DT", DemoTool.socialECaitlyn("another key", "{\"userId\":\"1001\"}"));
        assertTrue(send("/user/guest", tampered) > 1);
        tampered = new HashMap<>(params);
        tampered.put("X-TK", "forged.token");
        assertTrue(send("/user/guest", tampered) > 1);
    }
}
