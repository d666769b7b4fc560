// Stand-in for an HTTP client's internal base request (no served library exposes it); members its callers use.
package unnamed;

public class BaseRequest {
    public final String url;
    public final String tag;
    public final RequestFactory responseListener;
    public final HttpMethod method;
    public final String requestBody;

    public BaseRequest(String url, String tag, RequestFactory responseListener, HttpMethod method, String requestBody) {
        this.url = url;
        this.tag = tag;
        this.responseListener = responseListener;
        this.method = method;
        this.requestBody = requestBody;
    }
}
