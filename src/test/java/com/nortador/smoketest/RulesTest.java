/*
 * Checks the pure rules the AI session depends on: target choice and frame layout, the Driver's
 * key handling, and the statistics' window, loss and verdict. Each test builds its own objects.
 * Only the world comes from the shared client, and each test rejoins it.
 */
package com.nortador.smoketest;

import static com.nortador.smoketest.Host.MC;
import static com.nortador.smoketest.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;

/** The rules the AI session rests on: the frame, the driver, the statistics. */
class RulesTest {
    @Test
    void frameTargetsAPlayerOverANearerMonster() {
        // The zombie is 2 blocks away and Bob is 20 blocks away, yet the player is chosen as the
        // target.
        run("join", "spawn zombie 2 0", "spawn player Bob 20 0");
        Frames.Target t = Frames.pickTarget(MC, null, true);
        assertEquals("Bob", t.describe());
        byte[] frame = Frames.build(MC, t, 7, true);
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // The frame is 221 bytes, read little-endian at fixed offsets: the double at 112 holds
        // Bob's x of 20, the tick is at 205, and the swing flag is at 217.
        assertEquals(221, frame.length);
        assertEquals(20, b.getDouble(112));
        assertEquals(7, b.getInt(205));
        assertEquals(1, b.get(217), "the swing flag");
    }

    @Test
    void dummyTargetStaysWhereItWasPut() {
        run("join", "spawn zombie 20 0");
        Frames.Target first = Frames.pickTarget(MC, null, true);
        // A monster 20 blocks away is out of the 16-block range, so a dummy target is used.
        assertFalse(first.real(), "a monster beyond 16 blocks is no target");
        // Turning the player must not move the dummy, which pickTarget reuses when given the
        // previous target.
        MC.player.turn(600, 0);
        Frames.Target next = Frames.pickTarget(MC, first, true);
        assertSame(first.dummy, next.dummy);
        assertTrue(Frames.sameTarget(first, next));
        assertEquals(3, first.dummy.z, 1e-9);
    }

    @Test
    void driverHoldsAndReleasesOnlyItsOwnKeys() {
        run("join");
        Options o = MC.options;
        Driver d = new Driver();
        // A key the player holds, which the Driver must leave alone.
        o.keyLeft.setDown(true); // the player's own key
        // Keys 1 | 32 hold forward and sprint, and a yaw delta of 10 turns the player to a yaw of
        // 10.
        d.apply(MC, new SessionClient.Action(1, 10, 0, 1 | 32));
        assertEquals(10, MC.player.getYRot(), 1e-4);
        assertTrue(o.keyUp.isDown() && o.keySprint.isDown() && o.keyLeft.isDown());
        // The next action drops bit 32, so only sprint is released.
        d.apply(MC, new SessionClient.Action(2, 0, 0, 1));
        assertFalse(o.keySprint.isDown());
        // release lets go of forward but leaves the player's own left key down.
        d.release(MC);
        assertFalse(o.keyUp.isDown());
        assertTrue(o.keyLeft.isDown());
        o.keyLeft.setDown(false);
    }

    @Test
    void swingIsReadOnceAfterAnAttackClick() {
        run("join", "", "", "");
        Driver d = new Driver();
        // Bit 128 makes an attack click, and the tick after it shows the swing.
        d.apply(MC, new SessionClient.Action(1, 0, 0, 128));
        MC.tick();
        // The swing is reported once and then cleared.
        assertTrue(d.swungThisTick(MC));
        assertFalse(d.swungThisTick(MC));
        d.apply(MC, new SessionClient.Action(2, 0, 0, 0));
        MC.tick();
        assertFalse(d.swungThisTick(MC));
    }

    @Test
    void percentilesCoverOnlyTheLast400Replies() {
        Stats s = new Stats();
        // 100 replies of 1000 ms fall out of the 400-reply window, leaving 1..400: p50 200, p95
        // 380, max 400.
        for (int i = 0; i < 100; i++) s.reply(1000);
        for (int i = 1; i <= 400; i++) s.reply(i);
        Stats.Snapshot snap = s.snapshot();
        assertEquals(200, snap.p50());
        assertEquals(380, snap.p95());
        assertEquals(400, snap.max());
    }

    @Test
    void lossAllowsFourRepliesInFlight() {
        // 200 sent and 194 received leaves 6 missing. Minus 4 in flight gives 2, which is 1%. With
        // 3 missing it is 0, and with nothing sent it is 0, not a division by zero.
        assertEquals(1.0, new Stats.Snapshot(200, 194, 1, 1, 1).lossPercent(), 1e-9);
        assertEquals(0.0, new Stats.Snapshot(200, 197, 1, 1, 1).lossPercent(), 1e-9);
        assertEquals(0.0, new Stats.Snapshot(0, 0, 1, 1, 1).lossPercent(), 1e-9);
    }

    @Test
    void verdictChecksCountThenLossThenTheP95Thresholds() {
        // 19 replies are too few for a verdict, so the label says Measuring.
        assertEquals("Measuring\u2026", Stats.verdict(new Stats.Snapshot(19, 19, 1, 1, 1))[0]);
        // 10% loss is red whatever the latency.
        assertEquals("red", Stats.verdict(new Stats.Snapshot(100, 90, 1, 1, 1))[1]);
        // p95 thresholds: up to 100 ms is green, up to 150 ms is yellow, and above that is red.
        assertArrayEquals(new String[] {"green", "green", "yellow", "red"}, new String[] {
            Stats.verdict(new Stats.Snapshot(100, 100, 1, 50, 50))[1],
            Stats.verdict(new Stats.Snapshot(100, 100, 1, 100, 100))[1],
            Stats.verdict(new Stats.Snapshot(100, 100, 1, 150, 150))[1],
            Stats.verdict(new Stats.Snapshot(100, 100, 1, 151, 151))[1]});
        // Up to 50 ms is labelled Real-time, and 51 ms is labelled Good.
        assertTrue(Stats.verdict(new Stats.Snapshot(100, 100, 1, 50, 50))[0].startsWith("Real-time"));
        assertTrue(Stats.verdict(new Stats.Snapshot(100, 100, 1, 51, 51))[0].startsWith("Good"));
    }
}
