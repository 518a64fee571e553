/*
 * Stand-in for the framework's WebDriver (stubs/, not part of the harness): drives a browser
 * through a Selenium 4 driver, with Selenium RC's conventions for evaluated JavaScript: the script
 * may use selenium.browserbot.getCurrentWindow(), and its value comes back as a string, "null"
 * for null.
 */
package com.belvenix.webdriver;

import java.net.URI;
import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public abstract class SmartClientWebDriver {

    private static final String SELENIUM =
            "var selenium = {browserbot: {getCurrentWindow: function () { return globalThis; }}};";

    private final RemoteWebDriver driver;
    private String baseUrl;

    protected SmartClientWebDriver(RemoteWebDriver driver) {
        this.driver = driver;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Opens url, taken relative to the base URL; waitForIsc waits until the page's isc runtime is there. */
    public void get(String url, boolean waitForIsc) {
        driver.get(baseUrl == null ? url : URI.create(baseUrl).resolve(url).toString());
        if (waitForIsc) waitForCondition("window.isc != null", 30);
    }

    private Object evaluate(String javaScript, String conversion) {
        return driver.executeScript(SELENIUM + "var value = eval(arguments[0]); return " + conversion + ";", javaScript);
    }

    public String getEval(String javaScript) {
        return (String) evaluate(javaScript, "value == null ? 'null' : String(value)");
    }

    /** As getEval, giving fallbackValue when the script throws. */
    public String getEval(String javaScript, String fallbackValue) {
        try {
            return getEval(javaScript);
        } catch (JavascriptException e) {
            return fallbackValue;
        }
    }

    public Object executeAsyncScript(String javaScript, Object... args) {
        return driver.executeAsyncScript(javaScript, args);
    }

    private boolean waitFor(ExpectedCondition<?> condition, int timeoutInSeconds) {
        try {
            new WebDriverWait(driver, Duration.ofSeconds(timeoutInSeconds)).ignoring(JavascriptException.class).until(condition);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }

    /** Waits until the script's value is true in JavaScript. */
    public boolean waitForCondition(String javaScript, int timeoutInSeconds) {
        return waitFor(d -> (Boolean) evaluate(javaScript, "!!value"), timeoutInSeconds);
    }

    public boolean waitForElementPresent(By by, int timeoutInSeconds) {
        return waitFor(ExpectedConditions.presenceOfElementLocated(by), timeoutInSeconds);
    }

    public boolean waitForElementClickable(By by, int timeoutInSeconds) {
        return waitFor(ExpectedConditions.elementToBeClickable(by), timeoutInSeconds);
    }

    public void click(By by) {
        driver.findElement(by).click();
    }

    public String getPageSource() {
        return driver.getPageSource();
    }

    public <X> X getScreenshotAs(OutputType<X> target) {
        return driver.getScreenshotAs(target);
    }

    public WebDriver.Options manage() {
        return driver.manage();
    }

    public void quit() {
        driver.quit();
    }
}
