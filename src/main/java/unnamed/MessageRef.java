/*
 * Serializable OAuth consumer that also describes a sendable request. It carries a URL, headers
 * and parameters, plus a name, value and type, and send exchanges a RequestView for a response.
 */
package unnamed;

import java.io.Serializable;

public interface MessageRef extends Serializable, oauth.signpost.OAuthConsumer {

	/**
	 * 发送请求
	 * 
	 * @return 如果成功则返回, 收到的响应信息
	 * @throws RequestException
	 * @throws ServerException
	 * @throws ClientException
	 */
	public RequestView send(RequestView proxy)
			throws RequestException, ServerException, ClientException;

	public void setHeaders(HeaderMap headers);

	public void setParameter(String parameterName, String parameterValue);

	public String getUrl();

	public String getName();

	public String getValue();

	String getType();

}
