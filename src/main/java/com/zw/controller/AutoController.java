/*
 * Starts a TCP listener on port 6971 once Spring has built this component, and gives each accepted
 * connection an idle watcher followed by T808MsgHandler.
 */
package com.zw.controller;

import com.zw.protocol.TCPServerExecutor;
import com.zw.protocol.t808.factory.T808MsgHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AutoController {

    private Logger logger = LoggerFactory.getLogger(AutoController.class);


    @PostConstruct
    public void loginPost() throws Exception {
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // Fires an all-idle event after 60 seconds without reads or writes; the zeros turn
                // off the reader-only and writer-only checks.
                channel
                        //专门处理超时
                        .pipeline().addLast("idleStateHandler", new IdleStateHandler(0, 0, 60))
                        .addLast(new T808MsgHandler());
            }
        };
        // The 1024 values become kilobytes in TCPServerExecutor; start logs a failed bind and
        // shuts its groups down.
        try {
            new TCPServerExecutor().
                    start(6971, 1024, 1024, channelInitializer);


        } catch (Exception e) {
        }

    }


}
