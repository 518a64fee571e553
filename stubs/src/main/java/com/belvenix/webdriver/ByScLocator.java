/*
 * Stand-in for the framework's scLocator locator (stubs/, not part of the harness): finds the
 * element that the page's isc.AutoTest.getElement gives for the locator.
 */
package com.belvenix.webdriver;

import java.util.Collections;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public class ByScLocator extends By {

    private final String locator;

    private ByScLocator(String locator) {
        this.locator = locator;
    }

    public static By scLocator(String locator) {
        return new ByScLocator(locator);
    }

    @Override
    public List<WebElement> findElements(SearchContext context) {
        Object element = ((JavascriptExecutor) context).executeScript(
                "return window.isc && isc.AutoTest ? isc.AutoTest.getElement(arguments[0]) : null;", locator);
        return element instanceof WebElement ? Collections.singletonList((WebElement) element) : Collections.<WebElement>emptyList();
    }

    @Override
    public String toString() {
        return "By.scLocator: " + locator;
    }
}
