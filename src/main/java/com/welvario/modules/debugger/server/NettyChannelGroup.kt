/*
 * Keeps one Netty channel group per string id in a process-wide registry and hands it out as a
 * ChannelGroup whose every operation is forwarded to a wrapped group. Callers obtain instances
 * through getInstance, and the first call for an id fixes which underlying group backs that id.
 * Writes, flushes, closes and membership changes all act on the wrapped group, so every holder of
 * the same id sees one shared set of channels.
 */
package com.welvario.modules.debugger.server

import io.netty.channel.Channel
import io.netty.channel.ChannelId
import io.netty.channel.group.ChannelGroup
import io.netty.channel.group.ChannelGroupFuture
import io.netty.channel.group.ChannelMatcher
import io.netty.channel.group.DefaultChannelGroup
import io.netty.util.concurrent.GlobalEventExecutor
import java.util.concurrent.ConcurrentHashMap

/**
 * The private constructor means instances come only from getInstance, so the registry holds the
 * single wrapper for each id.
 */
@Suppress("MemberVisibilityCanBePrivate")
public class NettyChannelGroup private constructor(
    public val id: String,
    private val channelGroup: ChannelGroup
) : ChannelGroup {

    /**
     * Read from the wrapped group on every access, so it reflects channels added or removed
     * through any holder.
     */
    override val size: Int get() = channelGroup.size


    override fun add(element: Channel?): Boolean = channelGroup.add(element)
    override fun addAll(elements: Collection<Channel>): Boolean = channelGroup.addAll(elements)
    override fun clear(): Unit = channelGroup.clear()

    override fun close(): ChannelGroupFuture = channelGroup.close()
    override fun close(matcher: ChannelMatcher?): ChannelGroupFuture = channelGroup.close(matcher)

    /**
     * The wrapped group is compared with other, so the result ignores this wrapper's id.
     */
    override fun compareTo(other: ChannelGroup?): Int = channelGroup.compareTo(other)

    override fun contains(element: Channel?): Boolean = channelGroup.contains(element)

    override fun containsAll(elements: Collection<Channel>): Boolean = channelGroup.containsAll(elements)

    @Deprecated("Deprecated in Java")
    override fun deregister(): ChannelGroupFuture = channelGroup.deregister()

    @Deprecated("Deprecated in Java")
    override fun deregister(matcher: ChannelMatcher?): ChannelGroupFuture = channelGroup.deregister(matcher)

    override fun disconnect(): ChannelGroupFuture = channelGroup.disconnect()
    override fun disconnect(matcher: ChannelMatcher?): ChannelGroupFuture = channelGroup.disconnect(matcher)

    override fun find(id: ChannelId?): Channel? = channelGroup.find(id)
    override fun flush(): ChannelGroup = channelGroup.flush()
    override fun flush(matcher: ChannelMatcher?): ChannelGroup = channelGroup.flush(matcher)

    @Deprecated("Deprecated in Java")
    override fun flushAndWrite(message: Any?): ChannelGroupFuture = channelGroup.flushAndWrite(message)

    @Deprecated("Deprecated in Java")
    override fun flushAndWrite(message: Any?, matcher: ChannelMatcher?): ChannelGroupFuture =
        channelGroup.flushAndWrite(message, matcher)

    override fun isEmpty(): Boolean = channelGroup.isEmpty()
    /**
     * Removing through this iterator changes the shared wrapped group.
     */
    override fun iterator(): MutableIterator<Channel> = channelGroup.iterator()
    /**
     * Comes from the wrapped group and may differ from id, for example with the default group,
     * which is built without a name.
     */
    override fun name(): String = channelGroup.name()
    override fun newCloseFuture(): ChannelGroupFuture = channelGroup.newCloseFuture()
    override fun newCloseFuture(matcher: ChannelMatcher?): ChannelGroupFuture = channelGroup.newCloseFuture(matcher)

    override fun remove(element: Channel?): Boolean = channelGroup.remove(element)

    override fun removeAll(elements: Collection<Channel>): Boolean = channelGroup.removeAll(elements)
    override fun retainAll(elements: Collection<Channel>): Boolean = channelGroup.retainAll(elements)
    override fun write(message: Any?): ChannelGroupFuture = channelGroup.write(message)
    override fun write(message: Any?, matcher: ChannelMatcher?): ChannelGroupFuture =
        channelGroup.write(message, matcher)

    /**
     * With voidPromise true, Netty writes with void promises, so the returned future does not
     * track each channel's outcome.
     */
    override fun write(message: Any?, matcher: ChannelMatcher?, voidPromise: Boolean): ChannelGroupFuture =
        channelGroup.write(message, matcher, voidPromise)

    override fun writeAndFlush(message: Any?): ChannelGroupFuture = channelGroup.writeAndFlush(message)
    override fun writeAndFlush(message: Any?, matcher: ChannelMatcher?): ChannelGroupFuture =
        channelGroup.writeAndFlush(message, matcher)

    override fun writeAndFlush(message: Any?, matcher: ChannelMatcher?, voidPromise: Boolean): ChannelGroupFuture =
        channelGroup.writeAndFlush(message, matcher, voidPromise)


    public companion object {

        // The concurrent map allows getInstance to be called from several threads, and nothing
        // here removes entries, so each wrapper stays registered for the life of the class.
        private val CHANNEL_GROUP_MAP by lazy { ConcurrentHashMap<String, NettyChannelGroup>() }


        /**
         * 得到一个 [NettyChannelGroup] 实例。
         * 类似定义，只有第一次定义会被接受。
         *
         * @param id group的id
         * @param channelGroup 默认的channelGroup
         */
        @JvmStatic
        @JvmOverloads
        public fun getInstance(
            id: String, channelGroup: ChannelGroup = DefaultChannelGroup(GlobalEventExecutor.INSTANCE)
        ): NettyChannelGroup {
            // The lambda runs only when id is absent: getInstance("a", g1) followed by
            // getInstance("a", g2) returns the wrapper around g1 both times, and g2 goes unused,
            // as does any default group built for a repeated call.
            return CHANNEL_GROUP_MAP.computeIfAbsent(id) {
                NettyChannelGroup(id, channelGroup)
            }
        }
    }
}
