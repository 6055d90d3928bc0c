/*
 * Stand-in for the Oberthur smart-card driver (see README, "What stubs/ stands in for"): the
 * link to the card reader. No reader is present here, so it never connects.
 */
package oberthur.scard;

public class ScardComm {

    private final ScardCallback callback;

    public ScardComm(ScardCallback callback) {
        this.callback = callback;
    }
}
