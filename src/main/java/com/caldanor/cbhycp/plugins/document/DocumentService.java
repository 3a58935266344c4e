/*
 * Plugin method that takes the "filepath" entry from its JSON parameters and opens the preview
 * activity for that path with the plugin's context.
 */
package com.caldanor.cbhycp.plugins.document;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

@CMPlugin
public class DocumentService extends CMPluginImpl {

	@CMPluginMethod
	public void preview(JSONObject params) {
		String filePath = params.getString("filepath");
		DocumentPeviewActivity.show(this.getContext(), filePath);
	}
}
