/*
 * Checks TCPServerExecutor's lifecycle with an initializer that records the keep-alive setting of
 * the first accepted channel. One test binds an ephemeral port, confirms a repeated start changes
 * nothing, connects once and shuts down. The other shows that binding an occupied port is reported
 * through started() rather than an exception. Both require every server thread created during the
 * test to end.
 */
package com.zw.protocol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TCPServerExecutorTest {

    /**
     * Completed by the first accepted channel, so the test thread can wait for the server side
     * with a timeout.
     */
    private final CompletableFuture<Boolean> keepAlive = new CompletableFuture<>();

    private final ChannelInitializer<SocketChannel> initializer = new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) {
            keepAlive.complete(channel.config().isKeepAlive());
        }
    };

    @Test
    void startBindsOnceAndShutdownEndsIt() throws Exception {
        // Snapshot taken before start, so later only threads this server created are checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        TCPServerExecutor server = new TCPServerExecutor().start(0, 64, 64, initializer);
        assertTrue(server.started());
        Channel channel = server.getChannel();

        // A second start on a running executor must return the same instance and keep the bound
        // channel.
        assertSame(server, server.start(0, 64, 64, initializer));
        assertSame(channel, server.getChannel());

        // Port 0 lets the OS pick a free port, so the real one is read from the bound channel.
        try (Socket socket = new Socket("127.0.0.1", ((InetSocketAddress) channel.localAddress()).getPort())) {
            assertTrue(keepAlive.get(5, TimeUnit.SECONDS));
        }

        server.shutdownServer();
        assertFalse(server.started());
        assertNewServerThreadsEnd(before);
    }

    @Test
    void bindFailureIsLoggedNotThrown() throws Exception {
        TCPServerExecutor server = new TCPServerExecutor().start(0, 64, 64, initializer);
        int port = ((InetSocketAddress) server.getChannel().localAddress()).getPort();

        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // This port is held by the first server, so the bind fails and start must return normally
        // with started() false.
        TCPServerExecutor second = new TCPServerExecutor().start(port, 64, 64, initializer);
        assertFalse(second.started());
        assertNewServerThreadsEnd(before);

        server.shutdownServer();
    }

    private static void assertNewServerThreadsEnd(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "pool-" is the default executor thread name and "nioEventLoopGroup-" is Netty's
            // default event loop name; each matching new thread gets ten seconds to finish.
            if (!before.contains(thread) && thread.getName().matches("(pool|nioEventLoopGroup)-.*")) {
                thread.join(10_000);
                assertFalse(thread.isAlive(), thread.getName() + " still runs");
            }
        }
    }
}
