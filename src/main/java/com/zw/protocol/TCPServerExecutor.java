/*
 * Binds a Netty NIO TCP server with a caller-supplied child pipeline and keeps the bound channel
 * and both event loop groups, so the same instance can report whether it is listening and later
 * shut down. start skips binding when started() already sees an active channel; otherwise executor
 * builds the groups, binds on a one-shot thread and blocks until the bind completes. A failed bind
 * is logged and followed by shutdownServer, and start still returns this instance.
 */
package com.zw.protocol;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPServerExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(TCPServerExecutor.class);
    /**
     * Set only after a successful bind; started() and getChannel read it.
     */
    private Channel channel;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    private ChannelFuture channelFuture;

    public Channel getChannel() {
        return channel;
    }

    public TCPServerExecutor start(int port, int soSndbuf, int soRcvbuf,
                                   final ChannelInitializer channelInitializer) throws Exception {
        if (started()) {
            return this;
        }
        try {
            executor(port, soSndbuf, soRcvbuf, channelInitializer);
            LOG.info("TCP server started, port={}", port);
        } catch (Exception ex) {
            LOG.error("TCP server started, Fail port=" + port + ";Exception:" + ex.getMessage(), ex);
            shutdownServer();
        }
        return this;
    }

    private void executor(final int port, final int soSndbuf, final int soRcvbuf,
                          final ChannelInitializer channelInitializer) throws ExecutionException, InterruptedException {
        // One boss thread accepts connections; workers are twice the CPU count with a floor of 2
        // CPUs, e.g. 8 CPUs give 16 threads and 1 CPU gives 4.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(2 * Math.max(2, Runtime.getRuntime().availableProcessors()));
        // Binding runs on its own single thread, and get() below rethrows any bind failure as
        // ExecutionException so start's catch handles it.
        ExecutorService bindExecutor = Executors.newSingleThreadExecutor();
        Future<ChannelFuture> bound = bindExecutor.submit(new Callable<ChannelFuture>() {
            @Override
            public ChannelFuture call() throws Exception {
                ServerBootstrap server = new ServerBootstrap();
                // Buffer arguments are kilobytes, so 1024 gives 1,048,576 bytes; the send buffer
                // applies to accepted channels, the receive buffer to the listening socket.
                server.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        .childOption(ChannelOption.SO_KEEPALIVE, true)
                        .childOption(ChannelOption.SO_SNDBUF, soSndbuf * 1024)
                        .option(ChannelOption.SO_RCVBUF, soRcvbuf * 1024)
                        .option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
                        .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                        .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                        //设置写高低水位,高水位:当写buffer> 64K,该channel就isWritable=false;低水位:当写buffer< 32k,该channel就isWritable=true
                        .childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 32 * 1024)
                        .childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 64 * 1024)
                        .option(ChannelOption.SO_BACKLOG, 128)
                        // 设置日志
                        .handler(new LoggingHandler(LogLevel.INFO))
                        .childHandler(channelInitializer);
                // sync blocks the bind thread until the port is bound and throws if binding fails.
                channelFuture = server.bind(port).sync();
                channel = channelFuture.channel();
                LOG.info("Server has started with port={} successfully", port);
                return channelFuture;
            }
        });
        // Lets the submitted bind finish, then releases the thread.
        bindExecutor.shutdown();
        bound.get();
    }

    public boolean started() {
        return channel != null && channel.isActive();
    }

    /**
     * Each step waits for completion; the null checks let it run after a partial start, such as
     * groups created but bind failed.
     */
    public void shutdownServer()
            throws InterruptedException {
        if (channelFuture != null && channelFuture.channel() != null) {
            channelFuture.channel().close().sync();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully().sync(); //关闭监听工作线程
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully().sync();//关闭处理网络读写的工作线程
        }
    }
}
