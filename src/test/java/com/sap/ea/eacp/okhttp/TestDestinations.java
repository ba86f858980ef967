package com.sap.ea.eacp.okhttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.rules.TemporaryFolder;

/**
 * Points the stubs' connectivity configuration at a temporary folder of destination files for one test,
 * and signs the stubs' user and account out after it.
 */
public class TestDestinations extends TemporaryFolder {

    @Override
    protected void before() throws Throwable {
        super.before();
        // Set after super.before() so the folder already exists; every destination a test writes
        // lands in it.
        System.setProperty("stub.destinations", getRoot().getPath());
    }

    @Override
    protected void after() {
        // Clears properties that tests set themselves too, so the next test starts with no user or
        // account.
        for (String name : new String[]{"stub.destinations", "stub.user", "stub.account"}) {
            System.clearProperty(name);
        }
        super.after();
    }

    /** Writes destination {@code name} with the given {@code key=value} lines, replacing an earlier one. */
    public Path write(String name, String... properties) throws IOException {
        // Files.write truncates an existing file, so no line of the earlier destination survives;
        // one property per line, in UTF-8.
        return Files.write(getRoot().toPath().resolve(name), Arrays.asList(properties), StandardCharsets.UTF_8);
    }
}
