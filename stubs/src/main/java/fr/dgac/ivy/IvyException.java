// Stand-in for the Ivy bus library: a bus that cannot be joined or written to.
package fr.dgac.ivy;

public class IvyException extends Exception {
    public IvyException(String message) {
        super(message);
    }
}
