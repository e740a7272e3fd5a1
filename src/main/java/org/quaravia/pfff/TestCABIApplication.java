package org.quaravia.pfff;

/**
 * Test class to override default application
 */
public class TestCABIApplication extends CABIApplication {

    /**
     * Makes isTesting report true so test runs can take the test path.
     */
    @Override
    public boolean isTesting() {
        return true;
    }
}
