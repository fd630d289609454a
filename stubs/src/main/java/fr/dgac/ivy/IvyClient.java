// Stand-in for the Ivy bus library: the agent a message came from, handed to the listeners.
package fr.dgac.ivy;

public class IvyClient {
}
