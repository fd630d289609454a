/*
 * Runs a nanosecond timer driven over an Ivy bus: the constructor joins the bus and binds three
 * exact-match commands. Start resets StartTime, stop replies with the time elapsed since then, and
 * die leaves the bus and ends the process.
 */
package fr.rendatro.diamant.util;

import fr.dgac.ivy.Ivy;
import fr.dgac.ivy.IvyClient;
import fr.dgac.ivy.IvyException;
import fr.dgac.ivy.IvyMessageListener;

/**
 * Ivy Timer For Java
 * 
 */
public class ivytimer {
    private Ivy bus;
    /**
     * Set at construction, so a stop with no prior start measures from object creation.
     */
    public long StartTime = System.nanoTime();
    public ivytimer() {
        bus = new Ivy("ivytimer", null, null);
        try {
            bus.start("127.255.255.255:2010");
            bus.sendToSelf(true);           

            // Restarts the timer
            bus.bindMsg("^ivytimer cmd=start$", new IvyMessageListener() {
                public void receive(IvyClient client, String[] args) {
                    StartTime = System.nanoTime();
                }
            });

            // Replies with the nanoseconds elapsed since the last start
            bus.bindMsg("^ivytimer cmd=stop$", new IvyMessageListener() {
            	public void receive(IvyClient client, String[] args) {
                    // For example, start at 1000 and stop at 4500 sends "ivytimer time=3500".
                    long EndTime = System.nanoTime();
                    try {
						bus.sendMsg("ivytimer time=" + (EndTime-StartTime));
					} catch (IvyException e) {
						e.printStackTrace();
					}
                }
            });

            // Leaves the bus and exits
            bus.bindMsg("^ivytimer cmd=die$", new IvyMessageListener() {
            	public void receive(IvyClient client, String[] args) {
            		 bus.stop();
            		 System.exit(0);
                }
            });
        } catch (IvyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only constructs the timer; all later work happens in the bus listeners.
     */
    public static void main(String args[]) {
    	new ivytimer();
    }
}
