package fr.rendatro.diamant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.dgac.ivy.Ivy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ivytimerTest {
    private final BlockingQueue<Long> times = new LinkedBlockingQueue<>();
    private Ivy bus;
    private Process timer;

    /** Starts ivytimer in its own JVM, and waits until it replies to a stop. */
    private void startTimer() throws Exception {
        bus = new Ivy("ivytimerTest", null, null);
        bus.start("127.255.255.255:2010");
        bus.bindMsg("^ivytimer time=(\\d+)$", (client, args) -> times.add(Long.parseLong(args[0])));
        timer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path"), ivytimer.class.getName()).inheritIO().start();
        do
            bus.sendMsg("ivytimer cmd=stop");
        while (times.poll(1, TimeUnit.SECONDS) == null);
        // Replies to stops sent while the timer was starting come now, and are dropped.
        Thread.sleep(1000);
        times.clear();
    }

    @After
    public void leaveBus() {
        bus.stop();
        timer.destroy();
    }

    @Test(timeout = 60000)
    public void stopRepliesTheTimeSinceStart() throws Exception {
        startTimer();
        long sent = System.nanoTime();
        bus.sendMsg("ivytimer cmd=start");
        Thread.sleep(300);
        bus.sendMsg("ivytimer cmd=stop");
        long time = times.take();
        assertTrue(time >= 300_000_000L);
        // Both JVMs read the machine's monotonic clock: a time counted from before the start
        // request was sent (from the timer's creation) would exceed this.
        assertTrue(time <= System.nanoTime() - sent);
    }

    @Test(timeout = 60000)
    public void dieExitsWithZero() throws Exception {
        startTimer();
        bus.sendMsg("ivytimer cmd=die");
        assertEquals(0, timer.waitFor());
    }
}
