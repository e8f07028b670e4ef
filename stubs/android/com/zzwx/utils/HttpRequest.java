/*
 * Stand-in for com.zzwx.utils.HttpRequest of the in-house utility library (not in this tree, served by no registry):
 * only its nested Base64, which the app uses for the Authorization header and the points mall link.
 */
package com.zzwx.utils;

import java.nio.charset.StandardCharsets;

public class HttpRequest {
    public static class Base64 {
        /** Standard Base64 of the string's UTF-8 bytes, no line breaks. */
        public static String encode(String text) {
            return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
