package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.belvenix.webdriver.ByScLocator;
import com.belvenix.webdriver.SmartClientChromeDriver;
import com.belvenix.webdriver.SmartClientEdgeDriver;
import com.belvenix.webdriver.SmartClientFirefoxDriver;
import com.belvenix.webdriver.SmartClientIEDriver;
import com.belvenix.webdriver.SmartClientWebDriver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;

public class TestRunnerWebDriver {

    private static final Logger log = new Logger(TestRunnerWebDriver.class.getName());
    /**
     * Screenshots go to TMP_DIR when that variable is set, otherwise to /tmp.
     */
    private static final String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    private static final int DRIVER_TIMEOUT = 60;
    private static final int N_DRIVER_ATTEMPTS = 5;

    private String browserStartCommand;
    private String browserURL;
    private boolean browserMaximized;
    private SmartClientWebDriver driver;

    /**
     * This count is shared by all instances. It is used only as an argument to the geckodriver
     * kill script.
     */
    private static int activeDrivers = 0;

    private Dimension lastSize;

    public TestRunnerWebDriver(String browserStartCommand) {
        this.browserStartCommand = browserStartCommand;
    }

    public TestRunnerWebDriver(String browserStartCommand, String browserURL) {
        this(browserStartCommand);
        this.browserURL = browserURL;
    }

    SmartClientWebDriver getSmartClientWebDriver() {
        return driver;
    }

    private class SmartClientWebDriverCreator
    implements Callable<SmartClientWebDriver> {
        public SmartClientWebDriver call() {
            // Split into two parts: (1) browser type, and (2) path
            String browserTokens[] = browserStartCommand.split("\\s+", 2);
            // The split yields at most two tokens, so the path may contain spaces. For example,
            // "*firefox /opt/ff/firefox" gives type "*firefox" and path "/opt/ff/firefox". An
            // empty command or one with a leading space gives an empty type, which falls to the
            // default case and throws.
            String browserType = browserTokens[0].trim();
            String browserPath = null;
            if (browserTokens.length > 1){
                browserPath = browserTokens[1].trim();
            }
            // This assumes the configuration is a TestRunnerLauncher. Otherwise the cast throws
            // ClassCastException, which reaches the retry loop.
            TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
            switch (browserType) {
            case "*firefox":
                log.info("Creating a SmartClientFirefoxDriver");
                if (browserPath != null){
                    FirefoxOptions options = new FirefoxOptions();
                    // Headless mode and a custom binary apply only to Firefox and Chrome. IE and
                    // Edge ignore both.
                    if (launcher.getHeadless()){
                        options.addArguments("-headless");
                    }
                    options.setBinary(browserPath);
                    return new SmartClientFirefoxDriver(options);
                } else {
                    FirefoxOptions options = new FirefoxOptions();
                    if (launcher.getHeadless()){
                        options.addArguments("-headless");
                    }
                    return new SmartClientFirefoxDriver(options);
                }
            case "*googlechrome":
                log.info("Creating a SmartClientChromeDriver");
                if (browserPath != null){
                    ChromeOptions options = new ChromeOptions();

                    if (launcher.getHeadless()){
                        options.addArguments("--headless=new");
                    }
                    options.setBinary(browserPath);
                    return new SmartClientChromeDriver(options);
                } else {
                    ChromeOptions options = new ChromeOptions();
                    if (launcher.getHeadless()){
                        options.addArguments("--headless=new");
                    }
                    return new SmartClientChromeDriver(options);
                }
            case "*iexplore":
                log.info("Creating a SmartClientIEDriver");
                if (browserPath != null) {
                    log.warn("Path not supported for Internet Explorer!");
                }
                return new SmartClientIEDriver();
            case "*msedge":
                log.info("Creating a SmartClientEdgeDriver");
                if (browserPath != null) {
                    log.warn("Path not supported for MS Edge!");
                }
                return new SmartClientEdgeDriver();
            default:
                throw new UnsupportedOperationException("Unsupported browser: " + browserType + " with path: " + browserPath);
            }
        }
    }

    /**
     * Creation runs on its own thread so a browser launch that hangs is cut off after
     * DRIVER_TIMEOUT (60 s) instead of blocking the run. Up to N_DRIVER_ATTEMPTS (5) tries with a
     * 5 s pause after each failure, so giving up takes about 5 × 65 = 325 s plus cleanup time.
     */
    private void createSmartClientWebDriver() {
        for (int i = 0; i < N_DRIVER_ATTEMPTS; i++) {
            try {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<SmartClientWebDriver> future = executor.submit(new SmartClientWebDriverCreator());
                try {
                    driver = future.get(DRIVER_TIMEOUT, TimeUnit.SECONDS);
                    return; // success!
                } catch (TimeoutException te) {
                    // cancel(true) interrupts the stuck creator thread. shutdownNow in the finally
                    // block then releases the executor whether the attempt succeeded, failed or
                    // timed out.
                    future.cancel(true);
                } finally {
                    executor.shutdownNow();
                }
            } catch (ExecutionException | InterruptedException e) {
                log.error("Hit exception trying to create a SmartClientWebDriver", e);
            }
            cleanupFailedBrowserLaunch();
            Utils.sleep(5000);
        }
        throw new RuntimeException("Unable to create SmartClientWebDriver after " + N_DRIVER_ATTEMPTS + " attempts.  Cannot proceed.");
    }

    private void cleanupFailedBrowserLaunch() {
        log.info("Cleaning up after failed browser launch attempt");
        killOrphanedFirefoxProcesses();
    }

    private void killOrphanedFirefoxProcesses() {

        // Return now if not on Linux or not Firefox
        if (!(SystemUtils.IS_OS_LINUX && browserStartCommand.startsWith("*firefox"))) {
            return;
        }

        // Return now if we cannot find our PID
        Integer javaPID = Utils.getJavaProcessID();
        if (javaPID == null) {
            return;
        }

        // Return now if we cannot find our GLOBAL_DEVENV_BASE
        String base = System.getenv("GLOBAL_DEVENV_BASE");
        if (base == null) {
            return;
        }

        // Execute script to kill orphaned geckodriver processes
        String killCommand [] = new String[] {"/bin/bash",
                                              base + "/bin/killLastNamedChild",
                                              javaPID + "",
                                              "geckodriver",
                                              activeDrivers + ""
                                             };

        try {
            Runtime.getRuntime().exec(killCommand).waitFor();
        } catch (InterruptedException|IOException e) {
            log.warn("Caught exception while killing orphaned Firefox processes", e);
        }
    }

    private void killLastWebDriverProcessTree() {
        // Only applies to Firefox (geckodriver) on Linux
        if (driver instanceof SmartClientFirefoxDriver && SystemUtils.IS_OS_LINUX) {
            // Return now if we cannot find our PID
            Integer javaPID = Utils.getJavaProcessID();
            if (javaPID == null) {
                return;
            }

            // Return now if we cannot find our GLOBAL_DEVENV_BASE
            String base = System.getenv("GLOBAL_DEVENV_BASE");
            if (base == null) {
                return;
            }

            // Execute script to kill orphaned geckodriver processes
            String killCommand [] = new String[] {"/bin/bash",
                                                  base + "/bin/killLastNamedChild",
                                                  javaPID + "",
                                                  "geckodriver",
                                                  activeDrivers + ""
                                                 };
            try {
                Runtime.getRuntime().exec(killCommand).waitFor();
            } catch (InterruptedException|IOException e) {
                log.warn("Caught exception while waiting for exec to complete", e);
            }
        }
    }

	public void start() {
        // The counter goes up only after creation succeeds, because a failed
        // createSmartClientWebDriver throws before reaching it. The kill scripts receive this
        // count.
        createSmartClientWebDriver();
        driver.setBaseUrl(browserURL);
        activeDrivers++;
	}

	/**
	 * The driver is cleared and the maximized flag reset even when quit fails, so a later start
	 * begins fresh.
	 */
	public void stop() {
        if (driver != null) {
            try {
                driver.quit();
            } catch (Exception e) {
                // Quitting failed; try to kill geckodriver and get out
                log.warn("Exception while quitting driver - browser may have crashed; cleaning up orphaned processes", e);
                killLastWebDriverProcessTree();
            }
            driver = null;
            activeDrivers--;
        }
        browserMaximized = false;
	}

    public void restart() {
        stop();
        start();
    }

    public void abort() {
        killLastWebDriverProcessTree();
        if (driver != null) activeDrivers--;
        driver = null;
    }

    /**
     * Captures the current visible state of the test runner window and writes it to <em>filename</em>.
     * @param filename The fully qualified path to the file to write to
     */
    public void captureScreenshot(String filename) {
        try {
            Utils.sleep(3000);
            File tmpFile = driver.getScreenshotAs(OutputType.FILE);
            FileUtils.copyFile(tmpFile, new File(filename));
        } catch (IOException e) {
            log.error("Hit exception while trying to capture a screen shot", e);
        }
    }

    /**
     * Captures the current visible state of the test runner window and writes it to <em>browser-final.png</em>,
     * then brings up the Firefox console and captures it to <em>error-console.png</em>
     */
    public void grab() {
        captureScreenshot(tmpDir + "/browser-final.png");
        try {
            // The external script is capped at 60 s by timeout. The second screenshot is taken
            // only after it returns or is killed.
            new ProcessBuilder("timeout", "60", "showFirefoxBrowserConsole.sh").inheritIO().start().waitFor();
        } catch (Exception e) {
            log.error("Hit exception while trying to bring up the Firefox Console", e);
        }
        captureScreenshot(tmpDir + "/error-console.png");
    }

    /**
     * Evaluates a raw JavaScript expression and returns the result, stringified according to Selenium conventions.
     * @param javaScript The code to evaluate
     * @return The string result of the evaluated code
     */
    public String getEval(String javaScript) {
        return driver.getEval(javaScript);
    }

    /**
     * Runs JavaScript and catches exceptions.  Prefer this form to &lt;getEval&gt; in situations
     * where you might run into problems evaluating the script under certain circumstances.
     * @param javaScript The code to evaluate
     * @return The script result or "null" if an exception occurred
     */
    public String getEvalWithTry(String javaScript) {
        return getEvalWithTry(javaScript, "null");
    }

    /**
     * Runs JavaScript and catches exceptions.  Prefer this form to &lt;getEval&gt; in situations
     * where you might run into problems evaluating the script under certain circumstances.
     * @param javaScript The code to evaluate
     * @param fallbackValue The fallback value to return, if the script fails
     * @return The script result, or "null" if an exception occurred
     */
    public String getEvalWithTry(String javaScript, String fallbackValue) {
    	try {
            return driver.getEval(javaScript, fallbackValue);
    	} catch (Exception e) {
    		log.error("getEvalWithTry(" + javaScript + ") failed", e);
    		return "null";
    	}
    }

    public Object getAsyncEval(String javaScript, Object... args) {
        return driver.executeAsyncScript(javaScript, args);
    }

    /**
     * On failure this returns Java null. getEvalWithTry returns the string "null" instead.
     */
    public Object getAsyncEvalWithTry(String javaScript, Object... args) {
        try {
            return getAsyncEval(javaScript, args);
        } catch (Exception e) {
            log.error("getAsyncEvalWithTry(" + javaScript + ") failed", e);
            return null;
        }
    }

    /**
     * <p>Polls a JavaScript query until it succeeds or timeout is reached. Useful for
     * queries that test for elements in the JavaScript tree that might not be there.
     * A failure is anything that causes the query to throw an exception.</p>
     *
     * <p>Note that the &lt;jsQuery&gt; will be transformed by adding a <code>try/catch</code>.</p>
     *
     * @param jsQuery The query to ultimately succeed.
     * @param timeoutInSeconds Max. number of seconds to wait.
     * @return True if the query succeeded or false if it timed out.
     */
    public boolean waitForJSToSucceed(String jsQuery, int timeoutInSeconds) {
        // Wrapping means a query that throws evaluates to null instead of aborting the wait. For
        // example, "isc.a.b" becomes "try { isc.a.b; } catch(notUsed) { null; }". The query must
        // therefore be valid as a statement inside a try block.
        jsQuery = "try { " + jsQuery + "; } catch(notUsed) { null; }";
        return driver.waitForCondition(jsQuery, timeoutInSeconds);
    }

    /**
     * Evaluates a raw JavaScript expression, stringifies it according to Selenium
     * conventions, and returns the result as a Java boolean.
     * @param javaScript The code to evaluate
     * @return The boolean result of the evaluated code
     */
    public boolean evalAsBoolean(String javaScript) {
        // parseBoolean is true only for "true" ignoring case. Any other result, including null,
        // gives false.
        return Boolean.parseBoolean(getEval(javaScript));
    }

    /**
     * True iff the browser is still maximized.
     * @return true iff the browser is still maximized
     */
    public boolean getBrowserMaximized() {
       return browserMaximized;
    }

    /**
     * Set the browser to maximized (full screen) mode
     * @param maximize true to maximize, false to restore
     */
    public void setBrowserMaximization(boolean maximize) {
        WebDriver.Window window = driver.manage().window();
        // The size before maximizing is saved so that restoring can return to it. Maximizing twice
        // in a row saves the already-maximized size.
        if (maximize) {
            lastSize = window.getSize();
            window.maximize();
        } else {
            // Restoring without an earlier maximize leaves the window size unchanged.
            if (lastSize != null) {
                window.setSize(lastSize);
            }
            lastSize = null;
        }
        browserMaximized = maximize;
    }

    /**
     * Open a page in the browser
     * @param url The URL to visit
     */
    public void open(String url) {
        log.info("Opening URL: " + url);
        try {
            // Navigation failures are logged and not rethrown, so callers must verify the page
            // themselves.
            driver.get(url, false);
        } catch (Exception e) {
            log.error("Failed to open url " + url, e);
        }
    }

    /**
     * Click on an Element specified via a Locator
     * @param locator A locator string
     * @param timeoutInSeconds The number of seconds to wait for the element to become clickable
     */
    public void click(String locator, int timeoutInSeconds) {
        By by = ByScLocator.scLocator(locator);
        if (driver.waitForElementClickable(by, timeoutInSeconds)) {
            driver.click(by);
        } else {
            // This is fully qualified to keep Selenium's unchecked TimeoutException apart from the
            // imported java.util.concurrent one.
            throw new org.openqa.selenium.TimeoutException("Timed out trying to click " + locator);
        }
    }

    /**
     * Returns the HTML source of the current page.
     * @return the page source
     */
    public String getHtmlSource() {
        return driver.getPageSource();
    }

    /**
     * Waits for an element specified via a Locator to become present
     * @param locator A locator string
     * @param timeoutInSeconds The number of seconds to wait for the element to become present
     * @return True if the element is present, false otherwise
     */
    public boolean waitForElementPresent(String locator, int timeoutInSeconds) {
        return driver.waitForElementPresent(ByScLocator.scLocator(locator), timeoutInSeconds);
    }

    /**
     * Waits for an element specified via a Locator to reach the "clickable" state
     * @param locator A locator string
     * @param timeoutInSeconds The number of seconds to wait for the element to become clickable
     * @return True if the element became clickable, false otherwise
     */
    public boolean waitForElementClickable(String locator, int timeoutInSeconds) {
        return driver.waitForElementClickable(ByScLocator.scLocator(locator), timeoutInSeconds);
    }

    /**
     * Clears all the messages in the Developer Console
     */
    public void clearDeveloperConsoleMessages() {
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
        getEvalWithTry(javascript);
    }

    /**
     * Returns the messages that currently reside in the Developer Console
     * @return The current set of messages, separated by newlines
     */
    public String getDeveloperConsoleMessages() {
        String messageArray = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
        // The escaped backslash puts '\n' into the JavaScript, so messages are joined by real
        // newlines. If evaluation fails, the string "null" is returned.
        return getEvalWithTry(messageArray + ".join('\\n')");
    }
}
