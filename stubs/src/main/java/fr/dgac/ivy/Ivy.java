// Stand-in for the Ivy bus library: each agent joins the domain "address:port" with a UDP socket
// bound to the port (address reused, broadcast on), so the agents of this machine share the domain.
package fr.dgac.ivy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ivy {
    private record Binding(Pattern regex, IvyMessageListener listener) {}

    private final String name;
    private final String readyMessage;
    // Sent before each message, so an agent knows its own messages among those of the domain.
    private final String id = UUID.randomUUID().toString();
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private volatile boolean toSelf;
    private InetSocketAddress domain;
    private DatagramSocket socket;

    public Ivy(String name, String readyMessage, Object applicationListener) {
        this.name = name;
        this.readyMessage = readyMessage;
    }

    public void start(String domainBus) throws IvyException {
        try {
            int colon = domainBus.lastIndexOf(':');
            InetAddress address = InetAddress.getByName(domainBus.substring(0, colon));
            if (!address.isLoopbackAddress())
                throw new IvyException(domainBus + ": this stand-in keeps the bus on loopback");
            domain = new InetSocketAddress(address, Integer.parseInt(domainBus.substring(colon + 1)));
            // An IPv4 socket: broadcast does not pass through the JVM's default IPv6 one, and the
            // JVM refuses to bind one to a loopback broadcast address, so it takes the whole port.
            socket = DatagramChannel.open(StandardProtocolFamily.INET).socket();
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(domain.getPort()));
        } catch (IOException | RuntimeException e) {
            throw new IvyException(domainBus + ": " + e);
        }
        new Thread(this::receive, name).start();
        if (readyMessage != null)
            sendMsg(readyMessage);
    }

    public void sendToSelf(boolean toSelf) {
        this.toSelf = toSelf;
    }

    public void bindMsg(String regex, IvyMessageListener listener) {
        bindings.add(new Binding(Pattern.compile(regex), listener));
    }

    public void sendMsg(String message) throws IvyException {
        byte[] data = (id + "\n" + message).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, domain));
        } catch (IOException e) {
            throw new IvyException(e.toString());
        }
    }

    public void stop() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] parts = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 2);
                // Only agents of this machine are on the bus.
                if (!packet.getAddress().isLoopbackAddress() || parts.length < 2
                        || parts[0].equals(id) && !toSelf)
                    continue;
                for (Binding binding : bindings) {
                    Matcher matcher = binding.regex().matcher(parts[1]);
                    if (!matcher.find())
                        continue;
                    String[] args = new String[matcher.groupCount()];
                    for (int i = 0; i < args.length; i++)
                        args[i] = matcher.group(i + 1);
                    binding.listener().receive(new IvyClient(), args);
                }
            }
        } catch (IOException e) {
            // stop() closed the socket: the agent has left the bus.
        }
    }
}
