/*
 * Exposes three plugin methods that read the listener type, and for add and remove also the
 * callback id, from the JSON parameters and pass them to the inherited igm object's add, remove
 * and clear listener calls.
 */
package com.caldanor.igm.plugins.listener;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;

@CMPlugin
public class ListenerPlugin extends CMPluginImpl {

    @CMPluginMethod
    public void addEventListener(JSONObject param) {
        String callbackId = param.getString("callbackId");
        String type = param.getString("type");
        igm.addEventListener(type, callbackId);
    }

    @CMPluginMethod
    public void removeEventListener(JSONObject param) {
        String callbackId = param.getString("callbackId");
        String type = param.getString("type");
        igm.removeEventListener(type, callbackId);
    }

    @CMPluginMethod
    public void clearEventListener(JSONObject param) {
        // Clearing takes only the type, so it is not limited to a single callback id.
        String type = param.getString("type");
        igm.clearEventListener(type);
    }

}
