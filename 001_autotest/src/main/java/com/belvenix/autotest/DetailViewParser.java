package com.belvenix.autotest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the test results that a TestRunner page shows in its result viewer, the table with ID
 * isc_AutoTest_DetailViewer: one row of result, description and detail cells per test.
 */
public class DetailViewParser {

    private static final String[] FIELDS = {"result", "description", "detail"};

    private static final Pattern VIEWER = Pattern.compile(
            "<table[^>]*\\bid=\"?isc_AutoTest_DetailViewer\\b.*?</table>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ROW = Pattern.compile("<tr\\b[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL = Pattern.compile("<td\\b[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /** The result viewer's HTML within the page source. */
    public static String getDetailViewerHtml(String html) {
        Matcher viewer = VIEWER.matcher(html);
        if (!viewer.find()) throw new IllegalArgumentException("No isc_AutoTest_DetailViewer in the page");
        return viewer.group();
    }

    /** One map per test, with the keys result, description and detail, in the viewer's order. */
    public static List<Map<String,String>> parse(String html) {
        List<Map<String,String>> tests = new ArrayList<Map<String,String>>();
        Matcher row = ROW.matcher(getDetailViewerHtml(html));
        while (row.find()) {
            Matcher cell = CELL.matcher(row.group(1));
            Map<String,String> test = new HashMap<String,String>();
            while (cell.find()) {
                if (test.size() == FIELDS.length) throw new IllegalArgumentException("Too many cells in " + row.group());
                test.put(FIELDS[test.size()], unescape(cell.group(1)));
            }
            // the heading row holds <th> cells only
            if (test.isEmpty()) continue;
            if (test.size() < FIELDS.length) throw new IllegalArgumentException("Too few cells in " + row.group());
            tests.add(test);
        }
        return tests;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
