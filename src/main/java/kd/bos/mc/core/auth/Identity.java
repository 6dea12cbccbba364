/*
 * Obtains an access token for an account by posting to the upgrade-login endpoint of the cluster
 * service address held in an ApiOption. Implementers supply the no-argument getAuth. The default
 * method sends the account and tenant, checks that the reply reports success, and reads the token
 * from the nested data object. Each failure is rethrown as a KDException, and its error code
 * separates connection refusal (903), timeout (904), other I/O failure (630) and any other error
 * (626).
 */
package kd.bos.mc.core.auth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.util.StringUtils;

import org.apache.http.conn.ConnectTimeoutException;

public interface Identity {
	String UPGRADE_LOGIN_API = "api/upgradeLogin.do";

	String getAuth();

	default String getAuth(ApiOption option) {
		String mserviceUrl = option.mserviceUrl();
		try {
			option.paramsCheck();
			String url = mserviceUrl + UPGRADE_LOGIN_API;
			String body = "{\"accountId\":\"" + option.getId() + "\",\"tenantid\":\"" + option.tenantAlias() + "\"}";
			HashMap<String, String> headers = new HashMap<>();
			headers.put("tenantAlias", option.tenantAlias());

			String responseJson = HttpsHelper.post(url, headers, body);
			if (StringUtils.isEmpty(responseJson)) {
				throw new Exception(ResManager.loadKDString("请求返回数据为空", "Identity_0", "bos-mc-core", new Object[0]));
			}
			JSONObject json = JSONObject.parseObject(responseJson);
			String state = json.getString("state");
			// An error reply still parses as JSON, so a state other than "success" is turned into
			// an exception carrying the server's errorMsg, and the final catch wraps it with code
			// 626.
			if (!"success".equals(state)) {
				throw new Exception(String.format(ResManager.loadKDString("请求返回错误[%s]", "Identity_1", "bos-mc-core", new Object[0]),
						json.getString("errorMsg")));
			}

			// The data field is read back as JSON text and parsed a second time before
			// access_token is taken from it.
			JSONObject data = JSON.parseObject(json.getString("data"));
			return data.getString("access_token");
		} catch (ConnectException e) {
			String message = String.format(ResManager.loadKDString("尝试连接服务地址%s失败，请检查集群服务地址填写是否正确。",
					"Identity_2", "bos-mc-core", new Object[0]), new Object[] { mserviceUrl });
			ErrorCode errorCode = new ErrorCode(String.valueOf(903), message);
			throw new KDException(errorCode, new Object[0]);
		} catch (ConnectTimeoutException e) {
			String message = String.format(ResManager.loadKDString("服务地址%s连接超时，请检查集群服务地址是否填写正确。",
					"Identity_3", "bos-mc-core", new Object[0]), new Object[] { mserviceUrl });
			ErrorCode errorCode = new ErrorCode(String.valueOf(904), message);
			throw new KDException(errorCode, new Object[0]);
		} catch (IOException e) {
			String message = ResManager.loadKDString("获取升级凭证失败，请检查数据中心是否可用或修改数据中心信息后未进行发布。",
					"Identity_4", "bos-mc-core", new Object[0]);

			ErrorCode errorCode = new ErrorCode(String.valueOf(630), message);
			throw new KDException(errorCode, new Object[0]);
		} catch (Exception e) {
			ErrorCode error = new ErrorCode(String.valueOf(626),
					String.format(
							ResManager.loadKDString("获取苍穹token失败：%1$s(mserviceUrl=%2$s;tenantId=%3$s;accountId=%4$s)",
									"Identity_5", "bos-mc-core", new Object[0]),
							new Object[] { e.getMessage(), mserviceUrl, option.tenantAlias(), Long.valueOf(option.getId()) }));
			throw new KDException(error, new Object[0]);
		}
	}
}
