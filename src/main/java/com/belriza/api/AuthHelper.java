/*
 * Produces the signed query string for API requests. getSignedQuery flattens a parameter map into
 * key/value pairs, adds the keystore token, and sorts the pairs. It then hashes secret key + path
 * + every pair joined with SHA-1 and appends the hex digest as sig. Because of the sorting, the
 * same parameters give the same signature whatever order a HashMap yields them in.
 */
package com.belriza.api;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * All methods are static and keep no state; the keystore supplies the token and the secret key for
 * each call.
 */
public class AuthHelper {
	public static String getSignedUrl(ApiKeystore keystore, String endpoint, String path) throws UnsupportedEncodingException {
		return getSignedUrl(keystore, endpoint, path, null);
	}

	public static String getSignedUrl(ApiKeystore keystore, String endpoint, String path, Map<String, Object> params) throws UnsupportedEncodingException {
		return endpoint + path + "?" + getSignedQuery(keystore, path, params);
	}

	public static String getSignedQuery(ApiKeystore keystore, String path, Map<String, Object> params) throws UnsupportedEncodingException {
        List<String[]> encodedParams = new ArrayList<String[]>();
        StringBuffer sb = new StringBuffer();
		if (params != null) {
			for (String key : params.keySet()) {
                Object value = params.get(key);

                // File values are skipped, so they appear neither in the query nor in the
                // signature.
                if (value instanceof File) {
                    // ignore this parameter
                    continue;
                } else if (value instanceof List){
                    // A list - make a key[] for each value in the list
                    List l = (List) value;
                    // A list becomes repeated key[] pairs, for example ids=[3,7] gives ids[]=3 and
                    // ids[]=7.
                    for (Object o : l) {
                        encodedParams.add(new String[] {key + "[]", o.toString()});
                    }
                } else if (value instanceof Map){
                    //A Map
                    Map<String, Object> m = (Map<String, Object>) value;
                    for (String k : m.keySet()) {
                        // A map becomes key[subkey] pairs, for example latency {avg:12} gives
                        // latency[avg]=12. Entries are not nested any deeper.
                        encodedParams.add(new String[] {String.format("%s[%s]", key, k), m.get(k).toString()});
                    }
                }else if (value != null) {
                    //just encode it normally
                    encodedParams.add(new String[] {key, value.toString()});
                }
			}
		}

        // Add the authentication token to the parameters
        encodedParams.add(new String[] {"token", keystore.getToken()});

        // Sort the parameters
        Collections.sort(encodedParams, new Comparator<String[]>() {
            // Pairs are ordered by key and then by value, so repeated key[] entries sort by their
            // value, for example ids[]=3 comes before ids[]=7.
            public int compare(String[] str1, String[] str2) {
                if (str1[0].equals(str2[0])) {
                    return str1[1].compareTo(str2[1]);
                }
                return str1[0].compareTo(str2[0]);
            }
        });

        // Concatenate parameters into a string to hash, and another to return
        StringBuffer encodedQueryString = new StringBuffer();
        StringBuffer stringToSign = new StringBuffer();
        // The signed string uses the raw, unencoded values concatenated with no separators, for
        // example secret + "/p" + "a1" + "tokenT"; the query uses URL-encoded values.
        stringToSign.append(keystore.getSecretKey());
        stringToSign.append(path);

        boolean first = true;
        for(String[] param : encodedParams) {
            stringToSign.append(param[0]);
            stringToSign.append(param[1]);

            if (!first) {
                encodedQueryString.append("&");
            }
            first = false;
            encodedQueryString.append(URLEncoder.encode(param[0], "UTF-8"));
            encodedQueryString.append("=");
            encodedQueryString.append(URLEncoder.encode(param[1], "UTF-8"));
        }

        // sig is appended after the sorted pairs and is not part of the hashed string itself.
        encodedQueryString.append("&sig=").append(getSHA1Digest(stringToSign.toString()));
		return encodedQueryString.toString();
	}
	
	public static String getSHA1Digest(String input) {
		try {
			// On failure, null is returned instead of a digest.
			return getSHA1Digest(input.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e) {
			// This should never happen
			return null;
		}
	}
	
	public static String getSHA1Digest(byte[] input) {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch(NoSuchAlgorithmException e) {
			// This should never happen
			return null;
		}
		return byteArrayToHexString(sha.digest(input));
	}
	
	public static String byteArrayToHexString(byte[] arr) {
		String str = "";
		for(int i = 0; i < arr.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a two-digit
			// zero-padded byte, for example 0x0A gives 10+256=266, then "10a", then "0a".
			str += Integer.toString((arr[i] & 0xFF) + 0x100, 16).substring(1);
		}
		return str;
	}
}
