/*
 * Collects form fields in insertion order and turns them into ApiClient's POST body.
 */
package com.lanviza.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request, sent form-encoded.
 */
public class RequestParams {

    /**
     * Insertion order fixes the field order in the body; putting a key again replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * The parameters as an application/x-www-form-urlencoded body.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are percent-encoded, so put("events", "[1]") gives
                // events=%5B1%5D.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
