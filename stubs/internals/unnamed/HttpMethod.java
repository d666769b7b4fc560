// Stand-in for an HTTP client's internal request-method constants (no served library exposes them); members its callers use.
package unnamed;

public enum HttpMethod {
    POST
}
