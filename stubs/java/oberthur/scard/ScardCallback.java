/*
 * Stand-in for the Oberthur smart-card driver (see README, "What stubs/ stands in for"). The
 * device is plain here: no card reader is present, so nothing ever calls back.
 */
package oberthur.scard;

public class ScardCallback {

    public ScardCallback() {
    }
}
