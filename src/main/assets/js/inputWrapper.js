/*
 * Assist SDK: replays an agent's click in the page (simulateMouseEvent) and reports clicks on
 * form inputs to the native side. Needs js/assist-input-manager.js.
 */
window.simulateMouseEvent = function (x, y, w, h, sourceId) {
    var scaleX = w ? window.innerWidth / w : 1;
    var scaleY = h ? window.innerHeight / h : 1;
    var px = x * scaleX, py = y * scaleY;
    var target = document.elementFromPoint(px, py);
    if (!target) {
        return;
    }
    ['mousedown', 'mouseup', 'click'].forEach(function (type) {
        var ev = document.createEvent('MouseEvents');
        ev.initMouseEvent(type, true, true, window, 1, px, py, px, py, false, false, false, false, 0, null);
        target.dispatchEvent(ev);
    });
    var manager = window.assistInputManager;
    var index = manager ? manager.elements().indexOf(target) : -1;
    if (index >= 0) {
        target.focus();
        var rect = target.getBoundingClientRect();
        var descriptor = manager.describe(target, index);
        descriptor.by = sourceId;
        inputElementsCallback.onInputElementClicked(JSON.stringify(descriptor),
            Math.round(rect.left / scaleX), Math.round(rect.top / scaleY));
    }
};
