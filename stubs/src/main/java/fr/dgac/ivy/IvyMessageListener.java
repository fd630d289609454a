// Stand-in for the Ivy bus library: called with the groups of a bound regex that a message matched.
package fr.dgac.ivy;

public interface IvyMessageListener {
    void receive(IvyClient client, String[] args);
}
