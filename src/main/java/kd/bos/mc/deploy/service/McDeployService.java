/*
 * Declares what a configuration-center backend offers: a one-time initialize, an availability
 * check, the environment record and root path, and key-based read, write, delete, existence check,
 * ephemeral node creation and child listing as key-value pairs.
 */
package kd.bos.mc.deploy.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Pair;

/**
 * 配置中心发版服务
 */
public interface McDeployService
{
	void initialize();

	boolean isAvailable();

	DynamicObject getEnv();

	String getRootPath();

	String getData(String key) throws Exception;

	String getDataOrDefault(String key) throws Exception;

	String getDataOrDefault(String key, String defaultValue) throws Exception;

	List<Pair<String, String>> getChildren(String key) throws Exception;

	void setData(String key, String data) throws Exception;

	void delete(String key) throws Exception;

	boolean checkExists(String key) throws Exception;

	void createEphemeralNode(String path) throws Exception;


}
