/*
 * Callbacks for an HTTP response: body, error status code, or timeout.
 */
package cube.impl.net;

public interface CubeHttpListener {

    public void onResponseSucceed(String json);

    public void onResponseErrored(int code);

    public void onResponseTimeout();

}
