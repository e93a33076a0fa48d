package com.zw.protocol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class TCPServerExecutorTest {

    private final ChannelInitializer<SocketChannel> initializer = new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) {
        }
    };

    @Test
    void startBindsOnceAndShutdownEndsIt() throws Exception {
        TCPServerExecutor server = new TCPServerExecutor().start(0, 64, 64, initializer);
        assertTrue(server.started());
        Channel channel = server.getChannel();

        assertSame(server, server.start(0, 64, 64, initializer));
        assertSame(channel, server.getChannel());

        server.shutdownServer();
        assertFalse(server.started());
    }

    @Test
    void bindFailureIsLoggedNotThrown() throws Exception {
        TCPServerExecutor server = new TCPServerExecutor().start(0, 64, 64, initializer);
        int port = ((InetSocketAddress) server.getChannel().localAddress()).getPort();

        TCPServerExecutor second = new TCPServerExecutor().start(port, 64, 64, initializer);
        assertFalse(second.started());

        second.shutdownServer();
        server.shutdownServer();
    }
}
