/*
 * Stand-in for the framework's Selenium RC user extension (stubs/, not part of the harness): the
 * scLocator= locator, resolved by the page's isc.AutoTest.getElement.
 */
PageBot.prototype.locateElementByScLocator = function (locator, inDocument, inWindow) {
    var isc = inWindow.isc;
    return isc && isc.AutoTest ? isc.AutoTest.getElement(locator) : null;
};
