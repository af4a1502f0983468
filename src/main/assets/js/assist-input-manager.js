/*
 * Assist SDK: describes the page's form inputs to the native side (bridge inputElementsCallback)
 * and applies values the agent sets. Injected by InputtableWebViewWrapperImpl.
 */
(function () {
    if (window.assistInputManager) {
        return;
    }
    var screenId = 0;
    var elements = [];

    function labelOf(el) {
        if (el.id) {
            var lbl = document.querySelector('label[for="' + el.id + '"]');
            if (lbl) { return lbl.textContent.trim(); }
        }
        var parent = el.closest ? el.closest('label') : null;
        if (parent) { return parent.textContent.trim(); }
        return el.getAttribute('aria-label') || el.getAttribute('placeholder') || el.name || '';
    }

    function typeOf(el) {
        var tag = el.tagName.toLowerCase();
        if (tag === 'select') { return 'select'; }
        if (tag === 'textarea') { return 'text'; }
        var t = (el.getAttribute('type') || 'text').toLowerCase();
        if (t === 'checkbox' || t === 'radio') { return t; }
        return 'text';
    }

    function describe(el, index) {
        var d = { index: index, type: typeOf(el), label: labelOf(el) };
        if (d.type === 'checkbox' || d.type === 'radio') {
            d.checked = el.checked;
            if (d.type === 'radio') { d.group = el.name; }
        } else if (d.type === 'select') {
            d.value = el.selectedIndex;
            d.options = [];
            for (var i = 0; i < el.options.length; i++) { d.options.push(el.options[i].text); }
        } else {
            d.value = el.value;
        }
        return d;
    }

    function isInput(el) {
        var tag = el.tagName.toLowerCase();
        if (tag === 'input') {
            var t = (el.getAttribute('type') || 'text').toLowerCase();
            return ['password', 'hidden', 'submit', 'button', 'reset', 'image', 'file'].indexOf(t) < 0;
        }
        return tag === 'select' || tag === 'textarea';
    }

    function collect() {
        elements = [];
        var all = document.querySelectorAll('input, select, textarea');
        for (var i = 0; i < all.length; i++) {
            if (isInput(all[i])) { elements.push(all[i]); }
        }
        return elements;
    }

    function onChange(event) {
        var index = elements.indexOf(event.target);
        if (index >= 0) {
            inputElementsCallback.onInputElementChanged(JSON.stringify({ changed: describe(event.target, index) }));
        }
    }

    function report() {
        var found = collect();
        if (found.length === 0) {
            inputElementsCallback.onNoInputElements();
            return;
        }
        screenId++;
        var descriptors = [];
        for (var i = 0; i < found.length; i++) {
            descriptors.push(describe(found[i], i));
            found[i].removeEventListener('change', onChange);
            found[i].addEventListener('change', onChange);
        }
        inputElementsCallback.onNewInputElements(JSON.stringify({ screenId: screenId, descriptors: descriptors }));
    }

    window.getInputElementsWhenLoaded = function () {
        if (document.readyState === 'complete' || document.readyState === 'interactive') {
            report();
        } else {
            document.addEventListener('DOMContentLoaded', report);
        }
    };

    window.updateElements = function (obj) {
        var list = (obj && obj.descriptors) || [];
        for (var i = 0; i < list.length; i++) {
            var d = list[i];
            var el = elements[d.index];
            if (!el) { continue; }
            if (d.checked !== undefined && (el.type === 'checkbox' || el.type === 'radio')) {
                el.checked = !!d.checked;
            } else if (d.value !== undefined) {
                if (el.tagName.toLowerCase() === 'select' && typeof d.value === 'number') {
                    el.selectedIndex = d.value;
                } else {
                    el.value = d.value;
                }
            }
        }
    };

    window.assistInputManager = {
        elements: function () { return elements; },
        describe: describe
    };

    window.addEventListener('unload', function () {
        inputElementsCallback.onPageUnloaded();
    });
})();
