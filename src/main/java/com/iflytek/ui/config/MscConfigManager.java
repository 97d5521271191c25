/*
 * Keeps one configuration shared through a static instance. The constructor loads a cached
 * config.json from the app directory, or builds a default from the context when none exists, then
 * requests an update carrying the current version. Replies arrive through onResult, which replaces
 * and re-caches the configuration only when the version differs. Failures are only logged.
 */
package com.iflytek.ui.config;

import android.content.Context;

import com.iflytek.msc.util.MscPaths;
import com.iflytek.msc.util.MscUtil;
import com.iflytek.msc.util.MscLog;
import com.iflytek.msc.net.ConfigListener;
import com.iflytek.msc.net.MscCleanup;
import com.iflytek.msc.net.MscRequester;
import com.iflytek.speech.SpeechError;

import java.io.File;

/**
 * 配置管理器
 * 
 *
 */
public class MscConfigManager implements ConfigListener
{
	/**
	 * 单例实体
	 */
	private static MscConfigManager instance = null;
	
	/**
	 * 当前点击的context
	 */
	private Context context = null;
	
	/**
	 * 当前配置
	 */
	private MscConfig config = null;
	
	/**
	 * 当前appId
	 */
	private	String appId = "";
	
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public MscConfigManager(Context context, String appId)
	{
		this.context = context;
		this.appId = appId;

		// 获得本地保存配置
		String configPath = MscPaths.getDir(this.context) + "config.json";
		File configFile = new File(configPath);
		if (configFile.exists())
		{
			byte[] content = MscUtil.readFile(configPath);
			config = new MscConfig(content);
		}
		else
		{
			config = new MscConfig(this.context);
		}

		// 请求更新配置
		MscRequester.create(this.context, null, null, this.appId)
				.request(this, "sub=iad,dtt=config,ver="
				+ config.getVersion());
	}

	/**
	 * 获得配置管理器实例
	 * 
	 * @return
	 */
	public static MscConfigManager getInstance()
	{
		// Returns null until getOrCreate has built the instance.
		return instance;
	}
	
	/**
	 * 获得单例管理器
	 * @param context
	 * @return
	 */
	public static MscConfigManager getOrCreate(Context context, String appId)
	{
		// Only the first call's context and appId are used; once the instance exists, later
		// arguments are ignored.
		if(null == instance)
		{
			instance = new MscConfigManager(context, appId);
		}
		return getInstance();
	}

	@Override
	public void onError(SpeechError error)
	{
		if (null != error)
		{
			MscLog.log("MscConfig Error = " + error.toString());
		}
	}

	@Override
	public void onResult(byte[] result)
	{
		MscConfig config = new MscConfig(result);
		// Any version difference triggers replacement, not only a newer one. The file is rewritten
		// so the next construction starts from this version.
		if (!config.getVersion().equals(this.config
				.getVersion()))
		{
			this.config = config;
			MscUtil.writeFile(result, MscPaths.getDir(this.context) + "config.json");
		}

	}

	public MscConfig getConfig()
	{
		return config;
	}

	@Override
	protected void finalize() throws Throwable
	{
		MscCleanup.cleanup();
		super.finalize();
	}

}
