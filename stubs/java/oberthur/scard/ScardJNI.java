/*
 * Stand-in for the Oberthur smart-card driver (see README, "What stubs/ stands in for"): the
 * card's decryption self test. With no card present it fails (non-zero).
 */
package oberthur.scard;

public final class ScardJNI {

    /** Status of the card decryption test: 0 = passed; 1 = no card. */
    public static int testCRYU() {
        return 1;
    }

    private ScardJNI() {
    }
}
