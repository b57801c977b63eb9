/*
 * Part of the stand-in for Auth0's Android SDK (which can't be had): the access tokens the local
 * sign-in issues. A token carries the signed-in e-mail (base64url) and a random part, so the
 * user-info call answers from the token it is given.
 */
package com.auth0.android.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class AccessTokens {

    private AccessTokens() {
    }

    public static String issue(String email) {
        String subject = Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8));
        return subject + "." + UUID.randomUUID();
    }

    /** The e-mail a token was issued for, or null when the token is not one of ours. */
    public static String emailOf(String accessToken) {
        if (accessToken == null || accessToken.indexOf('.') <= 0) {
            return null;
        }
        try {
            byte[] subject = Base64.getUrlDecoder().decode(accessToken.substring(0, accessToken.indexOf('.')));
            String email = new String(subject, StandardCharsets.UTF_8);
            return email.contains("@") ? email : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
