/*
 * Checks, without a browser, the rules the browser jobs rely on: how a page's testConfig changes
 * its timeout, how the detail viewer's rows become results, the regex, name and URL helpers, and
 * how test scripts are picked by suffix and path. A dynamic proxy stands in for Selenium and
 * answers only getEval.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.selenium.Selenium;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the browser jobs rest on, without a browser. */
class HarnessRulesTest {

    /** A page whose testConfig holds this timeout and testDisabled, as Selenium's getEval gives them. */
    static Selenium page(String timeout, String testDisabled) {
        // Every method other than getEval returns null. A Selenium method returning a primitive
        // would therefore throw if a test called it.
        return (Selenium) Proxy.newProxyInstance(Selenium.class.getClassLoader(), new Class[] {Selenium.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("getEval")) return null;
                    String js = (String) args[0];
                    // The proxy answers by the last property the script reads. Any other script
                    // gets "null", as getEvalWithTry returns on failure.
                    return js.endsWith(".timeout") ? timeout : js.endsWith(".testDisabled") ? testDisabled : "null";
                });
    }

    @Test
    void testTimeoutIsRaisedByTestConfigAndZeroWhenDisabled() {
        Properties settings = new Properties();
        settings.setProperty("testRunnerTimeout", "60");
        settings.setProperty("seleniumTimeout", "30");
        // Installs these settings as the run configuration before the timeout checks.
        ConfiguredBase.config = new TestRunnerLauncher(settings);
        // The expectations are as follows. A showcase test gets seleniumTimeout (30) whatever its
        // testConfig says. A disabled page gets 0 even with a timeout set. A testConfig timeout of
        // 120000 gives 120, above the 60 default. 1500 gives the 60 default.
        assertEquals(30, TestRunnerHelper.getTestTimeout(page("120000", "null"), new ShowcaseSpecifier("grid")));
        assertEquals(0, TestRunnerHelper.getTestTimeout(page("null", "true"), null));
        assertEquals(120, TestRunnerHelper.getTestTimeout(page("120000", "false"), null));
        assertEquals(60, TestRunnerHelper.getTestTimeout(page("1500", "null"), null));
        assertEquals(0, TestRunnerHelper.getTestTimeout(page("1500", "true"), null));
    }

    @Test
    void detailViewerRowsBecomeResults() {
        String viewer = "<table id=\"isc_AutoTest_DetailViewer\"><tbody><tr><th>result</th><th>description</th>"
                + "<th>detail</th></tr><tr><td>success</td><td>one</td><td></td></tr>"
                + "<tr><td>failure</td><td>a &lt;b&gt; &amp;&amp; c</td><td>\"x\"</td></tr></tbody></table>";
        // A table with its own td comes before the viewer, so the parser must pick the table by
        // its ID rather than the first one.
        String html = "<head></head><body><table><tr><td>other</td></tr></table>" + viewer + "</body>";
        assertEquals(viewer, DetailViewParser.getDetailViewerHtml(html));
        List<Map<String,String>> tests = DetailViewParser.parse(html);
        assertEquals(2, tests.size());
        assertEquals("success", tests.get(0).get("result"));
        // The entities are unescaped, and &amp; is replaced last. So "&amp;lt;" becomes "&lt;" and
        // not "<".
        assertEquals("a <b> && c", tests.get(1).get("description"));
        assertEquals("\"x\"", tests.get(1).get("detail"));

        // A page without the viewer throws, and so does a row left with two cells.
        assertThrows(IllegalArgumentException.class, () -> DetailViewParser.parse("<body>no results</body>"));
        assertThrows(IllegalArgumentException.class, () -> DetailViewParser.parse(
                viewer.replace("<td>one</td>", "")));
    }

    @Test
    void regExpsNamesAndUrls() {
        String tag = TestRunnerHelper.RCTEST_MAXIMIZE_TAG;
        // The maximize tag is expected to match a comment on its own line inside a table, but not
        // one placed before the table.
        assertTrue(Utils.matchRegExp(tag, "<table>\n<!--  maximize -->\n</table>"));
        assertFalse(Utils.matchRegExp(tag, "<!-- maximize --> <table>"));
        // The i flag of the "/pattern/flags" form makes the match ignore case. Without it, "Max"
        // does not match "maximize".
        assertTrue(Utils.matchRegExp("/Max/i", "maximize"));
        assertFalse(Utils.matchRegExp("/Max/", "maximize"));

        // Backslash paths are split like slash paths, and the name is cut at its first dot.
        assertEquals("b", Utils.getUnqualifiedFileName("C:\\t\\a\\b.rctest.html", true));
        assertEquals("b.rctest.html", Utils.getUnqualifiedFileName("/t/a/b.rctest.html", false));
        // The prefix and the slash after it are removed, and separators come out as "/".
        assertEquals("a/b.rctest", Utils.getTestName("C:\\t\\a\\b.rctest", "C:\\t"));
        // The second argument is joined with "&" because the URL already holds a "?".
        assertEquals("u?maximize=true&timeout=5",
                Utils.addURLArgument(Utils.addURLArgument("u", "maximize=true"), "timeout=5"));
    }

    @Test
    void testScriptsAreChosenBySuffixAndPath() {
        String root = Paths.get("src/test/resources").toAbsolutePath().toString();
        TestRunnerLauncher launcher = new TestRunnerLauncher(new Properties());
        // Only the four .test files match, in sorted path order. The .rctest files fail the
        // suffix.
        assertEquals(names("disabled.test.html", "fail.test.html", "pass.test.html", "timeout.test.html"),
                launcher.getTestScripts(null, "\\.*\\.test(\\.(jsp|isc|html))?$", root));
        // "^bro" picks broken by the start of its path, and "w" picks slow by a letter anywhere in
        // its path.
        assertEquals(names("broken.rctest.html", "slow.rctest.html"),
                launcher.getTestScripts(new String[] {"^bro", "w"}, "\\.*\\.rctest(\\.(jsp|isc|html))?$", root));
    }

    /**
     * Builds the expected absolute paths, because getTestScripts returns the file paths under the
     * absolute root it was given.
     */
    private static List<String> names(String... names) {
        List<String> paths = new ArrayList<String>();
        for (String name : names) paths.add(Paths.get("src/test/resources", name).toAbsolutePath().toString());
        return paths;
    }
}
