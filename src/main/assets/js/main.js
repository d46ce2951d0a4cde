// Evaluated by CustomWebView after each page finishes loading.
