-- Tables of the test results and last pass/fail records, in database isomorphic (MariaDB).

-- one row per test of each batch
CREATE TABLE IF NOT EXISTS testResult (
    batchStartTime DATETIME(3) NOT NULL,
    branch VARCHAR(100) NOT NULL,
    showcase VARCHAR(100),
    testFile VARCHAR(255) NOT NULL,
    testNumber INT NOT NULL,
    result VARCHAR(20)
);

-- one row per batch and showcase: done when the showcase's tests have run, analyzed when the
-- batch is folded into lastPassBatch
CREATE TABLE IF NOT EXISTS batchRun (
    batchStartTime DATETIME(3) NOT NULL,
    showcase VARCHAR(100),
    done BOOLEAN NOT NULL DEFAULT FALSE,
    analyzed BOOLEAN NOT NULL DEFAULT FALSE
);

-- the start of the last batch each test passed and failed in; showcase '' for none
CREATE TABLE IF NOT EXISTS lastPassBatch (
    branch VARCHAR(100) NOT NULL,
    testFile VARCHAR(255) NOT NULL,
    testNumber INT NOT NULL,
    showcase VARCHAR(100) NOT NULL,
    lastPass DATETIME(3),
    lastFail DATETIME(3),
    PRIMARY KEY (branch, testFile, testNumber, showcase)
);
