/*
 * Exposes a plugin method that reports whether the "debug" config value parses as true. A missing
 * value gives false, and so does any text other than "true" in any letter case.
 */
package com.caldanor.cbhycp.plugins.develop;

import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.utils.config.ConfigUtils;

@CMPlugin
public class DevelopService extends CMPluginImpl{

	@CMPluginMethod
	public boolean isDebug() {
		return (ConfigUtils.getValue("debug")==null)? false : Boolean.valueOf(ConfigUtils.getValue("debug"));
	}
	

}
