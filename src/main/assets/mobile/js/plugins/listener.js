/* Page events from native (ListenerPlugin): network:online, network:offline, buttondown:back, ... */
igm.on = function (type, handler) {
    return igm.exec('ListenerPlugin', 'addEventListener', {type: type}, handler);
};
