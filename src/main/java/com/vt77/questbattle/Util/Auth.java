/*
 * Holds one static token; each call to setAuthToken overwrites it.
 */
package com.vt77.questbattle.Util;

public class Auth {
    private static String authToken;

    public static void setAuthToken(String token) {
        authToken = token;
    }

}
