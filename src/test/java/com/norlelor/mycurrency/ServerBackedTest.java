package com.norlelor.mycurrency;

import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that reach the stand-in servers: they run for the JVM, and each test starts a new process. */
public abstract class ServerBackedTest {

    @BeforeClass
    public static void startServers() throws Exception {
        AppHost.startServers();
    }

    /**
     * Each test gets a new process, so providers are installed again before every test.
     */
    @Before
    public void installProviders() {
        AppHost.installProviders();
    }
}
