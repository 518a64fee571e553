/*
 * Stand-in for the framework's browser runtime (stubs/, not part of the harness): only what the
 * harness reaches. A test page includes it and declares its tests with
 * isc.TestRunner.runTests(testConfig, tests). Each test is {description, run}: it fails when run
 * throws or returns false; a run that takes an argument ends when it calls that argument, with an
 * error to fail. isc.Log.logInfo(message, category) keeps the message for the running test, or as
 * its server log when the category is "server". When every test has ended, the results are shown
 * in the table with ID isc_AutoTest_DetailViewer: a row of result, description and detail per test.
 */
(function (window) {
    var document = window.document;
    var isc = window.isc = {};
    var current = null;

    isc.Log = {
        messages: [],
        logInfo: function (message, category) {
            var line = (category ? category + ": " : "") + message;
            this.messages.push(line);
            if (current) (category == "server" ? current.serverLogs : current.messages).push(line);
        },
        getMessages: function () { return this.messages; },
        clear: function () { this.messages = []; }
    };

    var runner = {
        testConfig: null,
        tests: [],
        getMessages: function (index) { return this.tests[index] ? this.tests[index].messages.join("\n") : null; },
        getServerLogs: function (index) { return this.tests[index] ? this.tests[index].serverLogs.join("\n") : null; },
        getPartialReport: function () {
            return this.tests.map(function (test, index) {
                return (index + 1) + ". " + (test.result || "running") + ": " + test.description;
            }).join("\n");
        }
    };

    function showResults() {
        var table = document.createElement("table");
        table.id = "isc_AutoTest_DetailViewer";
        var heading = table.insertRow();
        ["result", "description", "detail"].forEach(function (title) {
            heading.appendChild(document.createElement("th")).textContent = title;
        });
        runner.tests.forEach(function (test) {
            var row = table.insertRow();
            [test.result, test.description, test.detail].forEach(function (value) {
                row.insertCell().textContent = value;
            });
        });
        document.body.appendChild(table);
    }

    isc.TestRunner = {
        getSingletonInstance: function () { return runner; },
        runTests: function (testConfig, tests) {
            runner.testConfig = testConfig || {};
            if (runner.testConfig.testDisabled) return;
            var next = 0;
            function runNext() {
                if (next == tests.length) return showResults();
                var test = tests[next++];
                var record = current = {description: test.description, detail: "", messages: [], serverLogs: []};
                runner.tests.push(record);
                function end(error) {
                    if (record.result) return;
                    record.result = error ? "failure" : "success";
                    if (error) record.detail = String(error.message || error);
                    current = null;
                    setTimeout(runNext, 0);
                }
                try {
                    if (test.run.length > 0) test.run(end);
                    else end(test.run() === false ? "returned false" : null);
                } catch (e) {
                    end(e);
                }
            }
            window.addEventListener("load", runNext);
        }
    };

    isc.AutoTest = {
        // finds the element named by the ID in a locator such as //Button[ID="go"]
        getElement: function (locator) {
            var id = /\bID=["']?([^"'\]]+)/.exec(locator);
            return id ? document.getElementById(id[1]) : null;
        }
    };
})(window);
