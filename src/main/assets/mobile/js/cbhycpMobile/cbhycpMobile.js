/* The page side of the MobileAPI bridge: calls into the native plugins and the callbacks native code calls back. */
(function (win) {
    if (win.igm && win.igm.exec) {
        return;
    }
    var callbacks = {};
    var seq = 0;

    // a callback id registered by exec, or a global function name such as "mainModule.loginSuccess"
    function find(name) {
        if (callbacks[name]) {
            return callbacks[name];
        }
        var fn = win;
        var parts = String(name).split('.');
        for (var i = 0; i < parts.length && fn; i++) {
            fn = fn[parts[i]];
        }
        return typeof fn === 'function' ? {success: fn, keep: true} : null;
    }

    function done(name, ok, args, keep) {
        var cb = find(name);
        if (!cb) {
            return;
        }
        var fn = ok ? cb.success : cb.fail;
        if (!keep && !cb.keep) {
            delete callbacks[name];
        }
        if (fn) {
            fn.apply(null, args);
        }
    }

    win.igm = {
        // MobileAPI.invoke({className, methodName, param}); success/fail get the plugin's asynchronous answer
        exec: function (className, methodName, param, success, fail) {
            param = param || {};
            if (success || fail) {
                var id = 'igm' + (++seq);
                callbacks[id] = {success: success, fail: fail};
                param.callbackId = id;
                if (param.callback === undefined) {
                    param.callback = id;
                }
            }
            return win.MobileAPI.invoke(JSON.stringify({className: className, methodName: methodName, param: param}));
        },
        // PluginResult from native: status 0 and 1 are success
        callbackFromNative: function (callbackId, success, status, args, keepCallback) {
            done(callbackId, success, args.concat(status), keepCallback);
        }
    };

    win.commAsyncCallback = function (data, callback) {
        done(callback, true, [data], false);
    };

    win.commHttpPostAsyncCallback = function (data, callback) {
        var value = data;
        try {
            value = JSON.parse(data);
        } catch (e) {
        }
        done(callback, true, [value], false);
    };

    win.cmCommonAlert = function (msg) {
        alert(msg);
    };

    win.cmApi = win.cmApi || {};
    win.cmApi.prompt = {
        toast: function (msg) {
            var div = document.createElement('div');
            div.textContent = msg;
            div.style.cssText = 'position:fixed;left:10%;right:10%;bottom:15%;padding:8px;text-align:center;' +
                'background:#333;color:#fff;border-radius:4px';
            document.body.appendChild(div);
            setTimeout(function () {
                div.parentNode.removeChild(div);
            }, 2000);
        }
    };
})(window);
