// Stand-in for the AutoValue-generated implementation of AuthResult (generated code no served library holds);
// members AuthResult uses.
package unnamed;

/**
 * AutoValue generates equals, hashCode and toString on its implementation class unless AuthResult
 * defines them itself; this stub defines none, so equal results compare by identity here.
 */
public final class AuthResultImpl extends AuthResult {
    private final String accessToken;
    private final long expiresIn;
    private final Status status;

    private AuthResultImpl(String accessToken, long expiresIn, Status status) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.status = status;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** Token and status may stay unset (null); expiry must be set before build(). */
    public static final class Builder extends AuthResult.Builder {
        private String accessToken;
        private Long expiresIn;
        private Status status;

        @Override
        public AuthResult.Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @Override
        public AuthResult.Builder setExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        @Override
        public AuthResult.Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        @Override
        public AuthResult build() {
            if (expiresIn == null) {
                throw new IllegalStateException("Missing required properties: expiresIn");
            }
            return new AuthResultImpl(accessToken, expiresIn, status);
        }
    }
}
