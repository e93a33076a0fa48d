/*
 * Rejects every inbound connection as soon as it becomes active: logs the peer address at error
 * level, then closes the channel.
 */
package com.zw.protocol.t808.factory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T808MsgHandler extends ChannelInboundHandlerAdapter {
    private final static Logger log = LoggerFactory.getLogger(T808MsgHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.error("接收同级级平台T808转发数据IP非法；拒绝接入" + ctx.channel().remoteAddress().toString());
        ctx.channel().close();
    }
}
