/*
 * Starts a server on a port the OS picks and adds each accepted child channel to the shared
 * "debugger" group. It then connects two clients whose handlers queue every received buffer as
 * text. Once both connections are in the group, each argument is broadcast and each client's copy
 * is printed in turn. The group is closed and the event loop shut down at the end.
 */
package com.welvario.modules.debugger.server

import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * Broadcasts each argument through the "debugger" group to two clients of a server on 127.0.0.1.
 */
public fun main(args: Array<String>) {
    val loop = NioEventLoopGroup()
    val group = NettyChannelGroup.getInstance("debugger")
    // One count per accepted connection, so nothing is broadcast until both server-side channels
    // are in the group.
    val accepted = CountDownLatch(2)
    // Binding to port 0 lets the OS choose a free port, which the clients read back through
    // server.localAddress().
    val server = ServerBootstrap().group(loop).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<Channel>() {
            override fun initChannel(ch: Channel) {
                group.add(ch)
                accepted.countDown()
            }
        })
        .bind("127.0.0.1", 0).sync().channel()
    // The client handler thread puts into these queues while the main thread takes from them, so
    // take() blocks until that client's copy arrives.
    val inboxes = List(2) { LinkedBlockingQueue<String>() }
    inboxes.forEach { inbox ->
        Bootstrap().group(loop).channel(NioSocketChannel::class.java)
            .handler(object : SimpleChannelInboundHandler<ByteBuf>() {
                override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
                    inbox.put(msg.toString(Charsets.UTF_8))
                }
            })
            .connect(server.localAddress()).sync()
    }
    // A client's connect().sync() can return before the server has run initChannel for it, hence
    // the extra wait on the latch.
    accepted.await()
    for (arg in args) {
        group.writeAndFlush(Unpooled.copiedBuffer(arg, Charsets.UTF_8)).sync()
        inboxes.forEachIndexed { i, inbox -> println("client ${i + 1} received: ${inbox.take()}") }
    }
    group.close().sync()
    // Shows whether closing the members also removed them from the group.
    println("group size after close: ${group.size}")
    loop.shutdownGracefully().sync()
}
