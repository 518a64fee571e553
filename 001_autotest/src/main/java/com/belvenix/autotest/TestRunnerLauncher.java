/*
 * Starts a run from a settings file. main loads the properties into a launcher and stores it in
 * ConfiguredBase.config, so the other harness classes read the same settings. It then hands the
 * browser, the switches and the path filters to TestRunnerHelper.testAll, along with a callback
 * that prints each file's results and tallies passes and failures. getTestScripts picks test files
 * by a file-name suffix and by regexes on their paths relative to a root. The launcher extends
 * TestRunnerConfiguration with the maximize and headless switches.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The harness's start: reads the settings file named by the first argument, makes itself the
 * run's configuration, runs the tests and prints their results.
 */
public class TestRunnerLauncher extends TestRunnerConfiguration {

    public TestRunnerLauncher(Properties settings) {
        super(settings);
    }

    /**
     * Lists the files under root whose names match suffixRegex and whose paths, relative to
     * root, match any of regexes (all files when none is given), in path order.
     */
    public List<String> getTestScripts(String[] regexes, String suffixRegex, String root) {
        // The suffix regex is tried with find against the file name alone, so a pattern that is
        // not anchored with $ may match anywhere in the name.
        Pattern suffix = Pattern.compile(suffixRegex);
        List<String> scripts = new ArrayList<String>();
        Path rootPath = Paths.get(root);
        try (Stream<Path> files = Files.walk(rootPath)) {
            // Sorting the paths keeps the order of the list the same from run to run. Directories
            // are dropped before any regex is tried.
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                // Backslashes become "/", so path regexes written with "/" also match on Windows.
                String relative = rootPath.relativize(file).toString().replace('\\', '/');
                if (suffix.matcher(file.getFileName().toString()).find() && matchesAny(regexes, relative)) {
                    scripts.add(file.toString());
                }
            });
        } catch (IOException e) {
            // A directory that cannot be walked stops the run with an unchecked exception instead
            // of giving an empty list.
            throw new RuntimeException("Could not list the test files under " + root, e);
        }
        return scripts;
    }

    private static boolean matchesAny(String[] regexes, String path) {
        // No regexes, whether null or an empty array, means no path filter.
        if (regexes == null || regexes.length == 0) return true;
        for (String regex : regexes) {
            // Each regex is compiled again for every file and is tried with find. So "w" matches
            // any path containing a w, while "^bro" must match at the start of the relative path.
            if (Pattern.compile(regex).matcher(path).find()) return true;
        }
        return false;
    }

    /** Whether to maximize the browser for a test, asked for by its own maximize tag or by the settings. */
    public boolean shouldMaximizeBrowser(boolean maximizeTag) {
        // The settings can only turn maximizing on. A test's own tag can never be overridden to
        // off.
        return maximizeTag || getBooleanSetting("maximize");
    }

    public boolean getHeadless() {
        return getBooleanSetting("headless");
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        TestRunnerLauncher launcher = new TestRunnerLauncher(settings);
        // This must be set before testAll runs, so every class that reads config sees this run's
        // settings.
        ConfiguredBase.config = launcher;

        // An empty setting is passed on as null, because "".split(",") would give an array holding
        // one empty string.
        String regexes = launcher.getSetting("scriptPathRegex", "");
        // counts[0] holds the passes and counts[1] the failures. An array is used so the lambda
        // can change it.
        final int[] counts = new int[2];
        // runUsualTests defaults to true, while every switch read through getBooleanSetting
        // defaults to false.
        TestRunnerHelper.testAll(launcher.getSetting("browser", "*googlechrome"),
                launcher.getBooleanSetting("runSelenium"),
                Boolean.parseBoolean(launcher.getSetting("runUsualTests", "true")),
                regexes.isEmpty() ? null : regexes.split(","),
                launcher.getBooleanSetting("batch"),
                results -> print(results, counts));
        System.out.println(counts[0] + " passed, " + counts[1] + " failed");
    }

    /** Prints one file's results, adding its passes and failures to counts. */
    private static void print(TestCaseResults results, int[] counts) {
        String name = results.getTestName();
        // A null list means the page gave no results. In that case the whole file counts as a
        // single failure below.
        if (results.getTestResults() != null) {
            for (TestResult tr : results.getTestResults()) {
                // Any result other than "success", including "timeout", counts as a failure.
                counts[tr.isSuccess() ? 0 : 1]++;
                System.out.println(tr.getTestFile() + " #" + tr.getTestNumber() + ": " + tr.getResult()
                        + (tr.getDescription() != null ? " - " + tr.getDescription() : ""));
                printIfSet("detail", tr.getDetails());
                printIfSet("messages", tr.getMessages());
                printIfSet("server logs", tr.getServerLogs());
                printIfSet("content", tr.getContent());
                printIfSet("screenshot", tr.getImageFile());
            }
            return;
        }
        counts[1]++;
        // A timeout is reported first, then a Selenium error. Only when neither is set is the
        // response treated as unparsable.
        if (results.isTimeoutError()) {
            System.out.println(name + ": timeout, no results after " + results.getTimeoutInSeconds() + " seconds");
            printIfSet("partial report", results.getPartialReport());
        } else if (results.getSeleniumError() != null) {
            System.out.println(name + ": Selenium error: " + results.getSeleniumError());
        } else {
            System.out.println(name + ": unparsable response");
            printIfSet("response", results.getUnparsableResponse());
        }
    }

    private static void printIfSet(String label, String value) {
        // The literal "null" is skipped too, because getEvalWithTry and the console reads return
        // it when the script fails.
        if (value != null && !value.isEmpty() && !"null".equals(value)) {
            System.out.println("    " + label + ": " + value);
        }
    }
}
