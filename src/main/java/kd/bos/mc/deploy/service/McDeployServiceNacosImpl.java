/*
 * Implements McDeployService for the NACOS type that McDeploySender.create can select. It stores
 * the environment id passed in. Every query returns null or false, and the write, delete,
 * initialize and node-creation methods do nothing.
 */
package kd.bos.mc.deploy.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Pair;

/**
 * nacos service
 */
public class McDeployServiceNacosImpl implements McDeployService
{
	protected long envId;
	protected String envNum;

	public McDeployServiceNacosImpl(long envId)
	{
		this.envId = envId;
	}

	@Override
	public void initialize()
	{

	}

	@Override
	public boolean isAvailable()
	{
		// Always reports the backend as unavailable.
		return false;
	}

	@Override
	public DynamicObject getEnv()
	{
		return null;
	}

	@Override
	public String getRootPath()
	{
		return null;
	}

	@Override
	public String getData(String key) throws Exception
	{
		return null;
	}

	@Override
	public String getDataOrDefault(String key) throws Exception
	{
		return null;
	}

	@Override
	public String getDataOrDefault(String key, String defaultValue) throws Exception
	{
		return null;
	}

	@Override
	public List<Pair<String, String>> getChildren(String key) throws Exception
	{
		return null;
	}

	@Override
	public void setData(String key, String data) throws Exception
	{

	}

	@Override
	public void delete(String key) throws Exception
	{

	}

	@Override
	public boolean checkExists(String key) throws Exception
	{
		return false;
	}

	@Override
	public void createEphemeralNode(String path) throws Exception
	{

	}
}
