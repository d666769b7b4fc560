/*
 * Describes the outcome of an authentication request as an access token, its expiry and a status,
 * created through an abstract builder whose concrete form is AuthResultImpl.
 */
package unnamed;

public abstract class AuthResult {

  public abstract static class Builder {
    public abstract Builder setAccessToken(String accessToken);

    public abstract Builder setExpiresIn(long expiresIn);

    public abstract Builder setStatus(Status status);

    public abstract AuthResult build();
  }

  public abstract String getAccessToken();

  public abstract long getExpiresIn();

  public abstract Status getStatus();

  public enum Status {
    OK,
    BAD_CONFIG,
    AUTH_ERROR,
  }

  /**
   * The expiry is preset to 0, so a result built without calling setExpiresIn still has a defined
   * value.
   */
  public static Builder newBuilder() {
    return new AuthResultImpl.Builder().setExpiresIn(0L);
  }
}
