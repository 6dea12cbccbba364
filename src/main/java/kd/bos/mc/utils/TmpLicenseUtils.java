package kd.bos.mc.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 临时许可工具类
 *
 */
public class TmpLicenseUtils {

	private TmpLicenseUtils() {
	}

	/**
	 * 是否有运维权限：本环境至少一个租户的许可仍在有效期内
	 * A tenant without an expiry date, or whose expiry has passed, grants nothing.
	 */
	public static boolean hasDevOpsRight() {
		QFilter inForce = new QFilter("licenseexpire", ">", new Date());
		return BusinessDataServiceHelper.load("mc_tenants", "id", inForce.toArray()).length > 0;
	}
}
