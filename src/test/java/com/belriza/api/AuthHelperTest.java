/*
 * Checks how AuthHelper signs requests for an ApiClient that holds token "tok" and secret "sec".
 * The signature is the SHA-1 digest of the secret, then the path, then each sorted key and its raw
 * value joined together, then "token" plus the token. The query carries the same pairs
 * URL-encoded, followed by sig.
 */
package com.belriza.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    private static ApiClient client() {
        ApiClient client = new ApiClient("voxel.test", false);
        client.setToken("tok");
        client.setSecretKey("sec");
        return client;
    }

    @Test
    public void signsSortedParametersWithSecretAndPath() throws Exception {
        // A File value appears in neither the query nor the signature.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("b", "2 3");
        params.put("a", 1);
        params.put("upload", new File("ignored"));

        String query = AuthHelper.getSignedQuery(client(), "/p.json", params);

        // Signed text uses raw values, so "2 3" keeps its space. The query encodes that space as
        // "+".
        String sig = AuthHelper.getSHA1Digest("sec/p.json" + "a1" + "b2 3" + "tokentok");
        assertEquals("a=1&b=2+3&token=tok&sig=" + sig, query);
    }

    @Test
    public void expandsListsAndMapsAndSortsEqualKeysByValue() throws Exception {
        Map<String, Object> latency = new LinkedHashMap<String, Object>();
        latency.put("us", 40);
        Map<String, Object> params = new HashMap<String, Object>();
        // Each list element becomes its own "ids[]" pair, and a nested map becomes "latency[us]".
        params.put("ids", Arrays.asList("9", "10"));
        params.put("latency", latency);

        String query = AuthHelper.getSignedQuery(client(), "/x", params);

        // Pairs with equal keys are ordered by value as strings, so "10" comes before "9".
        String sig = AuthHelper.getSHA1Digest("sec/x" + "ids[]10" + "ids[]9" + "latency[us]40" + "tokentok");
        // Brackets are percent-encoded as %5B and %5D in the query but stay literal in the signed
        // text.
        assertEquals("ids%5B%5D=10&ids%5B%5D=9&latency%5Bus%5D=40&token=tok&sig=" + sig, query);
    }

    @Test
    public void signedUrlJoinsEndpointPathAndQuery() throws Exception {
        String url = AuthHelper.getSignedUrl(client(), "http://voxel.test:80", "/y");
        // With no parameters, only the token is signed ("sec/ytokentok"). The URL is the endpoint,
        // then the path, then "?", then the query.
        assertEquals("http://voxel.test:80/y?token=tok&sig=" + AuthHelper.getSHA1Digest("sec/ytokentok"), url);
    }
}
