/*
 * Boots the VelocityProxy with the plug-in, adds four servers with given player counts, and sends
 * a notice as if from lobby on the notify channel. It checks three things: the notice reaches only
 * the other servers that have players, the message is not allowed through the proxy, and other
 * channels pass untouched.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.PluginMessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.VelocityProxy;

class AdvancedReportsVelocityTest {

    @TempDir
    File folder;

    @Test
    void forwardsNoticesToTheOtherPopulatedServersOnly() throws Exception {
        // The plug-in logs through slf4j to System.out, so the console is read from there.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        // Autoflush puts each log line into the buffer before it is checked, and the old stream is
        // restored in finally.
        System.setOut(new PrintStream(console, true));
        try {
            forward(console);
        } finally {
            System.setOut(systemOut);
        }
    }

    private void forward(ByteArrayOutputStream console) throws Exception {
        VelocityProxy proxy = VelocityProxy.start(folder, System.out);
        assertTrue(console.toString().contains("Channel registered: advancedreports:notify"));
        // The number is each server's player count; creative has none.
        proxy.run("server lobby 2");
        proxy.run("server survival 1");
        proxy.run("server creative 0");
        proxy.run("server skyblock 3");
        byte[] notice = {0, 9, 'N', 'e', 'w', 'R', 'e', 'p', 'o', 'r', 't', 0, 0, 0, 7};

        PluginMessageEvent event = proxy.message("lobby", "advancedreports:notify", notice);
        // The notify message's event result is set to not allowed, so it is not passed on as is.
        assertFalse(event.getResult().isAllowed());
        assertEquals(1, proxy.server("survival").received().size());
        assertArrayEquals(notice, proxy.server("survival").received().get(0));
        assertArrayEquals(notice, proxy.server("skyblock").received().get(0));
        assertEquals(List.of(), proxy.server("lobby").received());
        assertEquals(List.of(), proxy.server("creative").received());
        // Two servers: survival and skyblock, because lobby is the sender and creative is empty.
        assertTrue(console.toString().contains("Forwarded report notification to 2 servers."), console.toString());

        PluginMessageEvent other = proxy.message("lobby", "other:channel", notice);
        // A message on another channel stays allowed, and no server receives anything more.
        assertTrue(other.getResult().isAllowed());
        assertEquals(1, proxy.server("survival").received().size());
    }
}
