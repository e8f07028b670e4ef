/*
 * 页面与原生之间的桥（原生一半是 com.brivadex.web.OGWebViewClient）。页面用 <script src="js/bridge.js"></script> 引入。
 * OGBridge.invoke(command, params, callback)：调用原生插件的方法 command；params 为对象/数组（以 JSON 文本发出）、
 *   字符串（原样发出）或省略；callback(data) 收到原生回的字符串。
 * OGBridge.registerHandler(name, function (data, respond) {...})：原生 callHandler(name, data, cb) 调到这里，
 *   respond(answer) 把回答（字符串，或对象转成 JSON 文本）交回原生。
 */
(function (w) {
    if (w.OGBridge) {
        return;
    }
    var callbacks = {}, handlers = {}, seq = 0;

    function text(v) {
        return v === undefined || v === null ? null : (typeof v === 'string' ? v : JSON.stringify(v));
    }

    w.OGBridge = {
        invoke: function (command, params, callback) {
            if (typeof params === 'function') {
                callback = params;
                params = null;
            }
            var id = null;
            if (callback) {
                id = 'cb' + (++seq);
                callbacks[id] = callback;
            }
            w.OGNative.invoke(command, text(params), id);
        },
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        _callback: function (id, data) {
            var f = callbacks[id];
            delete callbacks[id];
            if (f) {
                f(data);
            }
        },
        _handle: function (name, data, id) {
            var h = handlers[name];
            if (h) {
                h(data, function (answer) {
                    if (id) {
                        w.OGNative.respond(id, text(answer));
                    }
                });
            }
        }
    };
})(window);
