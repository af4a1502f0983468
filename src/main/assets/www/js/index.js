function log(text) {
    document.getElementById('log').textContent += text + '\n';
}

function call(service, action, args) {
    cordova.exec(function (result) { log(service + '.' + action + ' ok: ' + JSON.stringify(result)); },
        function (error) { log(service + '.' + action + ' failed: ' + JSON.stringify(error)); },
        service, action, args);
}

document.addEventListener('deviceready', function () {
    document.getElementById('share').onclick = function () {
        call('CDXCisco', 'share', [{destination: 'agent1', serverAddress: '127.0.0.1', correlationId: 'c-1',
            websiteAddress: '', uui: 'hello'}]);
    };
    ['openBlueTooth', 'closeBlueTooth', 'scanDevice', 'stopScanDevice', 'connectDevice', 'getConnectStatus',
        'disconnectDevice', 'startStatusListener'].forEach(function (action) {
        var button = document.createElement('button');
        button.textContent = action;
        button.onclick = function () {
            var args = [];
            if (action === 'connectDevice') args = [{address: document.getElementById('address').value}];
            if (action === 'startStatusListener') args = [{isBtn: true}];
            call('SUPlugin', action, args);
        };
        document.getElementById('su').appendChild(button);
    });
    ['SUPlugin.receiveBoothToothStatus', 'SUPlugin.receiveDeviceInfo', 'SUPlugin.receiveDeviceStatusInfo']
        .forEach(function (name) {
            document.addEventListener(name, function (event) { log(name + ' ' + JSON.stringify(event)); });
        });
    log('deviceready');
}, false);
