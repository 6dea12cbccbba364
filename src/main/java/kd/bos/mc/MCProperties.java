/*
 * Loads the encrypted mc.cnf config and the pass.dict weak-password list from the classpath,
 * decrypts both with the RSA public key read from mc.pub, and caches the merged JSON in a lazily
 * created static. Every public getter reads that cached object, so the first call does the loading
 * and any missing or undecryptable resource surfaces there as a RuntimeException. getResource
 * reads a plain JSON resource through a given class's loader and caches nothing.
 */
package kd.bos.mc;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Get mc properties from encrypt files, will cache the file context in a JSONObject.
 *
 * For decrypt files:
 *     the mc.pub is a public key, will parse in string. mc.cnf holds the config infos,
 *     with a "license" section and a "gpaas" section. pass.dict holds the weak password dictionary.
 */
public class MCProperties {

	/**
	 * Volatile so that threads taking the unlocked read in get see a fully built object; it stays
	 * null until a load succeeds.
	 */
	private static volatile JSONObject DICT;

	private static final String PARAM_GPAAS = "gpaas";

	private static final String PARAM_LICENSE = "license";

	private static final String PARAM_WEAK_PSD = "weak";

	private static final String FILENAME_CNF = "mc.cnf";

	private static final String FILENAME_PUB = "mc.pub";

	private static final String FILENAME_PASS_DICT = "pass.dict";

	private static final Logger LOGGER = LoggerBuilder.getLogger(MCProperties.class);


	private static JSONObject get() {

		// The second null check inside the lock stops two threads that both saw null from loading
		// twice; if getProperties throws, DICT stays null and the next call tries again.
		if (Objects.isNull(DICT)) {
			synchronized (MCProperties.class) {
				if (Objects.isNull(DICT)) {
					// get the properties file by RSA
					DICT = getProperties();
				}
			}
		}
		return DICT;
	}

	/**
	 * for normal properties, no extends with license
	 *
	 * @param k key
	 * @return value
	 */
	public static String get(final String k) {
		return get().getString(k);
	}

	/**
	 * for gpaas properties
	 *
	 * @param k key
	 * @return value
	 */
	public static String get4GPaas(final String k) {
		// fastjson's getJSONObject returns null for an absent key, so a config without a gpaas
		// section makes this throw NullPointerException; get4Lic behaves the same for license.
		return get().getJSONObject(PARAM_GPAAS).getString(k);
	}

	/**
	 * for license
	 *
	 * @param k key
	 * @return value
	 */
	public static String get4Lic(final String k) {
		return get().getJSONObject(PARAM_LICENSE).getString(k);
	}

	public static Set<String> getWeakPsdDict() {
		String raw = get().getString(PARAM_WEAK_PSD);
		if (StringUtils.isEmpty(raw)) {
			return Collections.emptySet();
		}
		// Splitting on \n and then removing \r makes CRLF text give the same entries, e.g.
		// "a\r\nb\r\n" gives {"a","b"}; split drops trailing empty strings and the set removes
		// duplicates.
		return Arrays.stream(raw.split("\n")).map(r -> r.replace("\r", StringUtils.getEmpty()))
				.collect(Collectors.toSet());

	}

	/**
	 * Get the data from decrypt properties files, use the mc.pub as the RSA public key to decrypt the mc.cnf properties,
	 * throws the exception when a file is not found.
	 *
	 * @return JSONObject
	 */
	private static JSONObject getProperties() {
		ClassLoader loader = MCProperties.class.getClassLoader();
		// Both streams sit in one try-with-resources so they are closed even when a null check
		// below throws; getResourceAsStream returns null instead of throwing for an absent file.
		try (InputStream cnf = loader.getResourceAsStream(FILENAME_CNF);
				InputStream pub = loader.getResourceAsStream(FILENAME_PUB)) {

			if (Objects.isNull(cnf)) {
				throw new Exception("Got file error: " + FILENAME_CNF);
			}

			if (Objects.isNull(pub)) {
				throw new Exception("Got file error: " + FILENAME_PUB);
			}

			// first decrypt the config file.
			PublicKey publicKey = RSAEncrypterUtil.getPublicKey(IOUtils.toString(pub));
			String encryptedConfigs = IOUtils.toString(cnf);
			String raw = RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey);

			JSONObject config = JSONObject.parseObject(raw);

			// second decrypt weak password param.
			try (InputStream pass = loader.getResourceAsStream(FILENAME_PASS_DICT)) {
				if (Objects.isNull(pass)) {
					throw new Exception("Got file error: " + FILENAME_PASS_DICT);
				}
				encryptedConfigs = IOUtils.toString(pass);
				config.put(PARAM_WEAK_PSD, RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey));
			}

			return config;
		} catch (Exception e) {
			// Every failure is logged with its stack trace and rethrown unchecked, so the getters
			// need no throws clause; the message always names mc.cnf.
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			String msg = String.format("Got mc properties %s error.", FILENAME_CNF);
			throw new RuntimeException(msg, e);
		}
	}

	public static JSONObject getResource(final Class clazz, final String path) throws Exception {
		ClassLoader loader = clazz.getClassLoader();
		// The path is resolved from the loader root, not from the class's package, and a missing
		// resource throws a checked Exception.
		try (InputStream is = loader.getResourceAsStream(path)) {
			if (Objects.isNull(is)) {
				throw new Exception("Got file error: " + path);
			}
			String json = IOUtils.toString(is);
			return JSONObject.parseObject(json);
		}
	}
}
