/*
 * Issues and reads HMAC-signed JWTs whose subject is a user's email. The key is rebuilt from
 * ApplicationPropertyConfig.JWT_SECRET_KEY on each call, so tokens issued and verified under the
 * same secret agree. validateToken is meant to run before getUsernameFromToken, which throws on
 * any token it cannot verify.
 */
package com.dormerex.gpu.util;

import com.dormerex.gpu.config.ApplicationPropertyConfig;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;

public class JwtUtil {

    /**
     * hmacShaKeyFor throws if the secret's UTF-8 bytes are fewer than 32.
     */
    private static SecretKey key() {
        return Keys.hmacShaKeyFor(ApplicationPropertyConfig.JWT_SECRET_KEY.getBytes(StandardCharsets.UTF_8));
    }

    public static String generateToken(String email) {
        // The configured hours are converted to minutes; for example, 24 hours gives 1440 minutes.
        return generateToken(email, ApplicationPropertyConfig.JWT_EXPIRATION_HOUR * 60f);
    }

    // The token expires after the given number of minutes
    public static String generateToken(String email, float minutes) {
        Date now = new Date();
        // minutes * 60 * 1000 gives milliseconds. For example, 60f becomes 3,600,000 ms, which is
        // one hour after issue.
        return Jwts.builder()
                .subject(email)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + (long) (minutes * 60 * 1000)))
                .signWith(key())
                .compact();
    }

    public static boolean validateToken(String token) {
        try {
            // Parsing checks the signature and the expiry. JwtException covers bad, malformed and
            // expired tokens, and IllegalArgumentException covers null or empty input.
            Jwts.parser().verifyWith(key()).build().parseSignedClaims(token);
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
    }

    public static String getUsernameFromToken(String token) {
        // Parses and verifies the token again, and throws instead of returning false when it
        // fails.
        return Jwts.parser().verifyWith(key()).build().parseSignedClaims(token).getPayload().getSubject();
    }

    // Decodes the payload of any JWT without verifying its signature
    public static String getTokenData(String token) {
        // The second dot-separated part is the payload. Java's URL decoder accepts the unpadded
        // base64 that JWTs use, and a string with no dot throws ArrayIndexOutOfBoundsException.
        return new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
    }
}
