/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.openapi.base.util;

import java.util.Date;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/** JSON web tokens of the open platform. */
public class JWTUtils {

    /** An HS256 token signed with the secret, carrying the claims and expiring at the epoch millisecond given. */
    public String generateJWTByMapParameters(Map<String, String> claims, String secret, long expire) {
        return JWT.create().withPayload(claims).withExpiresAt(new Date(expire)).sign(Algorithm.HMAC256(secret));
    }
}
