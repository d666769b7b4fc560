/*
 * Request type that fixes the method to POST and hands everything else to BaseRequest.
 */
package unnamed;

public class HttpPostRequest extends BaseRequest {

  public HttpPostRequest(
      String url,
      String tag,
      RequestFactory responseListener,
      String requestBody) {
    super(url, tag, responseListener, HttpMethod.POST, requestBody);
  }
}
