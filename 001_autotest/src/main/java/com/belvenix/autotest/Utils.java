package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the harness: names, URLs and regular expressions, and the Selenium RC forms of
 * the JavaScript calls that TestRunnerWebDriver makes through WebDriver.
 */
public class Utils {

    private static Logger log = new Logger(Utils.class.getName());

    /** JS expression to obtain the current browser window */
    private static final String ACTIVE_WINDOW = "selenium.browserbot.getCurrentWindow()";

    /** The window size, "width,height", saved by the last maximize. */
    private static String sizeBeforeMaximize;

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The process ID of this JVM. */
    public static Integer getJavaProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * The file name of path without its directories, and without everything from its first dot
     * when stripExtension is set: "/t/a/b.rctest.html" gives "b".
     */
    public static String getUnqualifiedFileName(String path, boolean stripExtension) {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.indexOf('.');
        return stripExtension && dot > 0 ? name.substring(0, dot) : name;
    }

    /** The path of filePath under prefix, with "/" separators on all platforms. */
    public static String getTestName(String filePath, String prefix) {
        String name = filePath.replace('\\', '/');
        String root = prefix.replace('\\', '/');
        if (name.startsWith(root)) name = name.substring(root.length());
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /**
     * Whether text holds a match of regExp, given in the JavaScript form "/pattern/flags" (flags i,
     * m and s are honoured) or as a bare pattern.
     */
    public static boolean matchRegExp(String regExp, String text) {
        String pattern = regExp;
        int flags = 0;
        int end = regExp.lastIndexOf('/');
        if (regExp.startsWith("/") && end > 0) {
            pattern = regExp.substring(1, end);
            String flagChars = regExp.substring(end + 1);
            if (flagChars.contains("i")) flags |= Pattern.CASE_INSENSITIVE;
            if (flagChars.contains("m")) flags |= Pattern.MULTILINE;
            if (flagChars.contains("s")) flags |= Pattern.DOTALL;
        }
        Matcher matcher = Pattern.compile(pattern, flags).matcher(text);
        return matcher.find();
    }

    /** The URL at which the Selenium server serves a file of a directory given to addNewStaticContent. */
    public static String getSeleniumFilePath(String fileName, int seleniumPort) {
        return "http://localhost:" + seleniumPort + "/selenium-server/" + fileName;
    }

    /** Appends "name=value" to url as a query argument. */
    public static String addURLArgument(String url, String argument) {
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + argument;
    }

    /**
     * Runs JavaScript and catches exceptions.
     * @return The script result, or "null" if an exception occurred
     */
    public static String getEvalWithTry(Selenium selenium, String javaScript) {
        try {
            return selenium.getEval(javaScript);
        } catch (Exception e) {
            log.error("getEvalWithTry(" + javaScript + ") failed", e);
            return "null";
        }
    }

    /**
     * Polls a JavaScript query, wrapped in a try/catch, until it is true or the timeout passes.
     * @return True if the query succeeded or false if it timed out.
     */
    public static boolean waitForJSToSucceed(Selenium selenium, String jsQuery, int timeoutInSeconds) {
        try {
            selenium.waitForCondition("try { " + jsQuery + "; } catch(notUsed) { null; }",
                    Integer.toString(timeoutInSeconds * 1000));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The messages in the Developer Console, separated by newlines, or "null". */
    public static String getDeveloperConsoleMessages(Selenium selenium) {
        return getEvalWithTry(selenium, ACTIVE_WINDOW + ".isc.Log.getMessages().join('\\n')");
    }

    /** Maximizes the browser window, or restores the size it had before the last maximize. */
    public static void setBrowserMaximization(Selenium selenium, boolean maximize) {
        if (maximize) {
            sizeBeforeMaximize = selenium.getEval(ACTIVE_WINDOW + ".outerWidth + ',' + " + ACTIVE_WINDOW + ".outerHeight");
            selenium.windowMaximize();
        } else if (sizeBeforeMaximize != null) {
            selenium.getEval(ACTIVE_WINDOW + ".resizeTo(" + sizeBeforeMaximize + ")");
            sizeBeforeMaximize = null;
        }
    }
}
