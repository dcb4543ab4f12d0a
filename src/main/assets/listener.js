/* Forwards the beam bar page's window messages to the app as JSON strings. The lines are joined without newlines when injected: no line comments. */
(function () {
    window.addEventListener('message', function (event) {
        var message = event.data;
        if (typeof message !== 'string') {
            message = JSON.stringify(message);
        }
        AndroidEventInterface.onMessage(message);
    }, false);
})();
