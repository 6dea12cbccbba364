/*
 * Builds license data for a lightweight local development environment and computes short tenant
 * signatures. getLic4LightDev assembles a trial license JSON from the license group records plus
 * fixed placeholder fields. The signature methods take the first 16 characters of an external
 * hash. The three-argument overload keeps a stored signature made by the older, tenant-number-only
 * scheme when it still matches.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 许可管理工具类
 *
 */
public class LicenseUtil {
	private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseUtil.class);

	/**
	 * Placeholder written into regUsers to mark the license as temporary.
	 */
	private static final String TAG_TMP_LICENSE = "MCTEMPORARYLICENSE";
	private static final String PRODUCT_VERSION = "2.0";

	/**
	 * 取轻量本地开发环境的临时许可信息
	 */
	public static JSONObject getLic4LightDev(Object tenantId, String softwareCode) {
		LOGGER.info(String.format("getLic4LightDev:tenantId=%s, softwareCode=%s", tenantId, softwareCode));
	    // 组织模块信息
		DynamicObject[] groupCache = BusinessDataServiceHelper.load("mc_licensegroup", "type,name,number",
				new QFilter[0]);
	    List<Map<String, Object>> groupInfo = new ArrayList<>(groupCache.length);
	    for (DynamicObject group : groupCache) {
	    	Map<String, Object> map = new HashMap<>();
	    	map.put("moduleName", group.getString("number"));
	    	// Groups of type "1" get a license number of 3, and every other type gets 1. The
	    	// tenantId parameter is only logged.
	    	map.put("licenseNum", "1".equals(group.getString("type")) ? 3 : 1);
	    	groupInfo.add(map);
	    }
	    // 组织返回信息
	    JSONObject dataInfo = new JSONObject();
	    // 其它信息
	    dataInfo.put("regUsers", TAG_TMP_LICENSE);
	    dataInfo.put("industry", "Standard");
	    dataInfo.put("productVersion", PRODUCT_VERSION);
	    dataInfo.put("trial", Boolean.TRUE);
	    dataInfo.put("productInstanceID", "0000");
	    dataInfo.put("userName", "0000");
	    dataInfo.put("productID", "0000");
	    dataInfo.put("softwareCode", softwareCode);
	    // 到期时间
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    // Fallback value: if the fixed expiry string fails to parse, the expiry stays at the
	    // current time.
	    Date expireDate = new Date();
		try {
			expireDate = dateFormat.parse("2022-12-31 23:59:59");
		} catch (ParseException e) {
			LOGGER.error("LicenseUtil.getLic4LightDev error", e);
		}
	    dataInfo.put("expireDate", expireDate);
	    dataInfo.put("createDate", new Date());
	    dataInfo.put("moduleDetails", groupInfo);
	    LOGGER.info(dataInfo.toJSONString());
	    return dataInfo;
	}

	/**
	 * 生成签名信息
	 *
	 * @param tenantNumber 原签名租户编号
	 * @param createTime   原签名租户创建时间
	 * @param current      已存在的签名信息
	 *
	 */
	public static String generateSignature(String tenantNumber, String createTime, String current) {
		// 已存储签名为空，返回标准签名
		if (StringUtils.isEmpty(current)) {
			// With no stored signature there is nothing to stay compatible with, so the standard
			// signature is produced.
			return generateSignature(tenantNumber, createTime);
		}
		// 生成旧签名
		String signature10 = com.kd.tenant.license.LicenseUtil.hash(tenantNumber).substring(0, 16);
		// 旧签名与已存储签名一致，返回旧签名
		if (signature10.equals(current)) {
			// The stored value matches the old scheme, which hashes the tenant number alone, so it
			// is kept unchanged.
			return signature10;
		}
		// Any other stored value is replaced by the standard signature, which may be null when
		// createTime is empty.
		return generateSignature(tenantNumber, createTime);
	}

	/**
	 * 生成签名信息
	 *
	 * @param tenantNumber 原签名租户编号
	 * @param createTime   原签名租户创建时间
	 *
	 */
	public static String generateSignature(String tenantNumber, String createTime) {
		// Returns null rather than a signature when either input is null or empty.
		if (StringUtils.isEmpty(tenantNumber) || StringUtils.isEmpty(createTime)) {
			return null;
		}
		// The standard signature hashes the tenant number concatenated with the creation time, and
		// the hash must be at least 16 characters long.
		return com.kd.tenant.license.LicenseUtil.hash(tenantNumber + createTime).substring(0, 16);
	}

	/**
	 * 生成旧签名
	 */
	public static String generateOldSignature(String billNo) {
		if (StringUtils.isEmpty(billNo)) {
			return null;
		}
		// Same 16-character truncation as the other signatures, here applied to the bill number
		// alone.
		return com.kd.tenant.license.LicenseUtil.hash(billNo).substring(0, 16);
	}
}
