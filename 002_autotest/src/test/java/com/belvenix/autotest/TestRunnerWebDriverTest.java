/*
 * Exercises TestRunnerWebDriver on button.html in the browser named by BROWSER. Each test gets a
 * browser that is started and opened in @BeforeEach and stopped in @AfterEach. The tests cover
 * restarting and aborting, locator waits and clicks, the eval variants, developer-console
 * messages, window maximization and screenshots.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.webdriver.SmartClientWebDriver;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.Dimension;

/** The WebDriver jobs, in headless Chromium through chromedriver. */
class TestRunnerWebDriverTest extends BrowserTestSupport {

    /**
     * Locator for the button whose ID is go, used by the waits and the click below.
     */
    static final String GO = "//Button[ID=\"go\"]";
    TestRunnerWebDriver browser;

    @BeforeEach
    void open() {
        browser = new TestRunnerWebDriver(BROWSER, baseURL());
        browser.start();
        browser.open("001_autotest/src/test/resources/button.html");
    }

    @AfterEach
    void close() {
        browser.stop();
    }

    @Test
    void browserStartsRestartsAndRefusesUnknownBrowsers() {
        assertEquals("Button", browser.getEval("selenium.browserbot.getCurrentWindow().document.title"));
        Object first = browser.getSmartClientWebDriver();
        browser.restart();
        // restart must replace the driver with a new instance.
        assertNotSame(first, browser.getSmartClientWebDriver());
        SmartClientWebDriver aborted = browser.getSmartClientWebDriver();
        // abort drops the driver reference without quitting it, so the test quits it itself.
        // Starting again leaves a browser for close() to stop.
        browser.abort();
        assertNull(browser.getSmartClientWebDriver());
        aborted.quit();
        browser.start();

        // An unsupported browser name makes start give up after its attempts and throw with this
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TestRunnerWebDriver("*opera").start());
        assertEquals("Unable to create SmartClientWebDriver after 5 attempts.  Cannot proceed.", e.getMessage());
    }

    @Test
    void scLocatorsAreWaitedForAndClicked() {
        assertTrue(browser.waitForElementPresent(GO, 5));
        assertTrue(browser.waitForElementClickable(GO, 5));
        long start = System.currentTimeMillis();
        assertFalse(browser.waitForElementPresent("//Button[ID=\"missing\"]", 1));
        assertFalse(browser.waitForElementClickable("//Button[ID=\"missing\"]", 1));
        // Each failed wait uses its full 1-second timeout, so the two together take at least 2000
        // ms.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        browser.click(GO, 5);
        assertTrue(browser.getHtmlSource().contains("<span id=\"status\">clicked</span>"));
        // A click on an element that never appears throws instead of returning.
        assertThrows(org.openqa.selenium.TimeoutException.class, () -> browser.click("//Button[ID=\"missing\"]", 1));
    }

    @Test
    void javaScriptValuesConsoleWindowAndScreenshots() throws Exception {
        // The script may declare its own window variable. Numbers come back as strings.
        assertEquals("2", browser.getEval("var window = selenium.browserbot.getCurrentWindow(); 1 + 1"));
        // An undefined result comes back as the string "null", not a Java null.
        assertEquals("null", browser.getEval("undefined"));
        assertTrue(browser.evalAsBoolean("document.getElementById('go') != null"));
        // A script that throws yields "null" here instead of an exception.
        assertEquals("null", browser.getEvalWithTry("nothing.here"));
        // arguments[0] is 21 and arguments[1] is the completion callback. The integer comes back
        // as a Long.
        assertEquals(42L, browser.getAsyncEval("arguments[1](arguments[0] * 2)", 21));
        assertNull(browser.getAsyncEvalWithTry("nothing.here"));
        assertTrue(browser.waitForJSToSucceed("isc.Log != null", 2));
        assertFalse(browser.waitForJSToSucceed("nothing.here", 1));

        browser.getEval("isc.Log.logInfo('one'); isc.Log.logInfo('two')");
        // Logged messages are returned in order, joined by newlines.
        assertEquals("one\ntwo", browser.getDeveloperConsoleMessages());
        browser.clearDeveloperConsoleMessages();
        assertEquals("", browser.getDeveloperConsoleMessages());

        // A known size is set first, so un-maximizing can be checked by restoring exactly 700 by
        // 500.
        browser.getSmartClientWebDriver().manage().window().setSize(new Dimension(700, 500));
        browser.setBrowserMaximization(true);
        assertTrue(browser.getBrowserMaximized());
        browser.setBrowserMaximization(false);
        assertEquals(new Dimension(700, 500), browser.getSmartClientWebDriver().manage().window().getSize());

        File png = File.createTempFile("webdriver", ".png");
        browser.captureScreenshot(png.getPath());
        assertPng(png.getPath());
        browser.grab();
        assertPng("/tmp/browser-final.png");
        assertPng("/tmp/error-console.png");
    }
}
