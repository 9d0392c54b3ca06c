/*
 * Supplies two fixed credential values: a freshly allocated 20-byte salt, and an encoded
 * public-key string formed by appending an 8-character suffix to a stored base string.
 */
package com.dravaren.security;

public class Identity {
    public static byte[] getSalt() {
        // A new array is built on every call, so a caller that changes the returned bytes does not
        // affect later calls.
        byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return salt;
    }

    public static String getEncodedPublicKey() {
        String t = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4fZUL5AVLGfY7VLn3J3LeRuUlREihM3lV6cWdg+uxrWziHmyb0kR68N9gvetuLKrxjX0kccs6RX7SVLwlOoJS5jBkB99uu3rVbkzap2VFefbncQx7KR5rUsSFK6wH151r0oizS+xzBHM2PupOzJbvxEzKYuidwLEnfNyQfW13UuI9dRiJxaqC63e9phf+AYGCY44ZNbZjDNKEmH4VUxulQ13HKujWCzpqnBm9qCuTqvVEirSWTOGUPwPAiU6mj4njjt8taoh9UKujzsjpZ9igS299ol8IFdWalY4ToKdhbOjhUX3CBfFWPbVCJduEf1EGGJ8a17cn7SV3oVSskZl";
        // The suffix takes characters at fixed positions of t, so t must stay at least 246
        // characters long for charAt(245) to succeed.
        char[] s = new char[8];
        s[0] = t.charAt(66);
        s[1] = t.charAt(21);
        s[2] = t.charAt(1);
        s[3] = t.charAt(245);
        s[4] = t.charAt(6);
        s[5] = t.charAt(21);
        s[6] = t.charAt(20);
        s[7] = t.charAt(3);
        String keySuffix = new String(s);
        return t.concat(keySuffix);
    }
}
