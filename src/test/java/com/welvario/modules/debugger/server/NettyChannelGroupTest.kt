/*
 * Tests NettyChannelGroup, a registry of channel groups looked up by id, using EmbeddedChannel
 * members. It checks that getInstance hands back the first group defined for an id, from Kotlin,
 * through reflection and from concurrent threads. It also checks that membership, broadcast,
 * matcher, lifecycle, name and ordering calls are answered by the wrapped DefaultChannelGroup.
 */
package com.welvario.modules.debugger.server

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.DefaultChannelId
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.group.ChannelMatchers
import io.netty.channel.group.DefaultChannelGroup
import io.netty.util.concurrent.GlobalEventExecutor
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Each test takes its own registry id, since the registry lives for the whole process.
 */
public class NettyChannelGroupTest {

    /**
     * EmbeddedChannel runs writes in the calling thread, so a flushed message can be read back
     * right after the group call.
     */
    private val a = EmbeddedChannel(DefaultChannelId.newInstance())
    private val b = EmbeddedChannel(DefaultChannelId.newInstance())

    private fun named(name: String) = DefaultChannelGroup(name, GlobalEventExecutor.INSTANCE)

    private fun text(value: String): ByteBuf = Unpooled.copiedBuffer(value, Charsets.UTF_8)

    /**
     * Returns null when nothing flushed is pending, and releases the buffer once decoded, because
     * readOutbound hands it to the caller.
     */
    private fun EmbeddedChannel.received(): String? =
        readOutbound<ByteBuf>()?.let { it.toString(Charsets.UTF_8).also { _ -> it.release() } }

    @Test
    public fun registryKeepsTheFirstDefinitionForEachId() {
        val group = NettyChannelGroup.getInstance("registry", named("first"))
        assertSame(group, NettyChannelGroup.getInstance("registry", named("second")))
        assertEquals("first", group.name())
        // invoke with a null receiver works only for a static method, so this checks that the
        // one-argument getInstance is callable from Java as a static.
        val fromJava = NettyChannelGroup::class.java.getMethod("getInstance", String::class.java)
        assertSame(group, fromJava.invoke(null, "registry"))
    }

    @Test
    public fun registryKeepsOneInstancePerIdAcrossThreads() {
        val pool = Executors.newFixedThreadPool(8)
        // Holds all eight tasks until they are submitted, so their lookups overlap as much as
        // possible.
        val start = CountDownLatch(1)
        val runs = List(8) {
            pool.submit(Callable {
                start.await()
                // Here `it` is the list index, so every task asks for the same ids thread-0 to
                // thread-1999.
                List(2000) { NettyChannelGroup.getInstance("thread-$it", named("race")) }
            })
        }
        start.countDown()
        val seen = runs.map { it.get() }.also { pool.shutdown() }
        // Compares by identity, index by index, with the first task's results: seen[3][17] must be
        // the very object in seen[0][17].
        seen.forEach { assertTrue(it.indices.all { i -> it[i] === seen[0][i] }) }
    }

    @Test
    public fun membershipIsKeptByTheWrappedGroup() {
        val group = NettyChannelGroup.getInstance("membership")
        // addAll still returns true although a is already present, because b is new.
        assertTrue(group.isEmpty() && group.add(a) && group.addAll(listOf(a, b)))
        assertTrue(group.size == 2 && group.containsAll(listOf(a, b)))
        assertSame(b, group.find(b.id()))
        assertTrue(group.remove(a) && !group.contains(a))
        assertEquals(listOf(b), group.iterator().asSequence().toList())
        // After re-adding a the group holds a and b, so retainAll drops b and removeAll drops a,
        // and both return true.
        assertTrue(group.add(a) && group.retainAll(listOf(a)) && group.removeAll(listOf(a)))
        group.add(b)
        group.clear()
        assertTrue(group.isEmpty())
    }

    @Test
    public fun aClosedMemberLeavesTheGroup() {
        val group = NettyChannelGroup.getInstance("closed-member").apply { addAll(listOf(a, b)) }
        a.close()
        assertEquals(listOf(b), group.toList())
    }

    @Test
    @Suppress("DEPRECATION")
    public fun broadcastReachesEveryMember() {
        val group = NettyChannelGroup.getInstance("broadcast").apply { addAll(listOf(a, b)) }
        assertTrue(group.writeAndFlush(text("now")).sync().isSuccess)
        // Written but not flushed, so the next reads see only "now" and then null.
        group.write(text("later"))
        listOf(a, b).forEach { assertEquals("now", it.received()); assertNull(it.received()) }
        group.flush()
        // "later" was already flushed by the line above, so it is read before "old".
        group.flushAndWrite(text("old"))
        listOf(a, b).forEach { assertEquals(listOf("later", "old"), listOf(it.received(), it.received())) }
    }

    @Test
    public fun aMatcherNarrowsABroadcast() {
        val group = NettyChannelGroup.getInstance("matcher").apply { addAll(listOf(a, b)) }
        group.writeAndFlush(text("a only"), ChannelMatchers.`is`(a))
        group.write(text("to both"))
        // Only a is flushed, so b's copy of "to both" stays pending and b reads nothing.
        group.flush(ChannelMatchers.isNot(b))
        assertEquals(listOf("a only", "to both"), listOf(a.received(), a.received()))
        assertNull(b.received())
    }

    @Test
    @Suppress("DEPRECATION")
    public fun lifecycleActsOnEveryMember() {
        val c = EmbeddedChannel(DefaultChannelId.newInstance())
        val group = NettyChannelGroup.getInstance("lifecycle").apply { addAll(listOf(a, b, c)) }
        val allClosed = group.newCloseFuture()
        assertTrue(group.deregister(ChannelMatchers.`is`(a)).sync().isSuccess)
        assertTrue(!a.isRegistered && b.isRegistered)
        // The test expects disconnect to leave b closed, while allClosed stays pending because a
        // and c are still open.
        group.disconnect(ChannelMatchers.`is`(b)).sync()
        assertFalse(b.isOpen || allClosed.isDone)
        // close still reaches a, which is deregistered but open.
        assertTrue(group.close().sync().isSuccess && allClosed.isSuccess)
        assertFalse(a.isOpen || c.isOpen)
    }

    @Test
    public fun nameAndOrderingComeFromTheWrappedGroup() {
        // The ids sort the other way from the names, so alpha < beta shows that ordering follows
        // the wrapped group's name.
        val alpha = NettyChannelGroup.getInstance("z-ordering", named("alpha"))
        val beta = NettyChannelGroup.getInstance("a-ordering", named("beta"))
        assertTrue(alpha.name() == "alpha" && alpha < beta && beta > alpha)
    }
}
