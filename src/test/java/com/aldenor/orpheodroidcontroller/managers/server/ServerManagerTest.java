/*
 * Starts a local ContentServer over the sample content and registers servers with ServerManager.
 * It then runs the asynchronous server check, taking the answer through a ServerHandler callback.
 * The singleton is reset before each scenario, so servers added earlier do not carry over.
 */
package com.aldenor.orpheodroidcontroller.managers.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/** The servers are tried from the last added; the first that answers GET test is the checked one. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    @Test
    public void lastAddedReachableServerWinsElseNull() throws Exception {
        // Port 0 lets the system pick a free port. The actual port is read back after start.
        ContentServer content = new ContentServer(Samples.CONTENT, 0);
        content.start();
        try {
            int port = content.getPort();
            Samples.reset(ServerManager.class);
            // media/test is a 404: that server counts as unreachable
            add("http://127.0.0.1:" + port + "/");
            add("http://localhost:" + port);
            add("http://127.0.0.1:" + port + "/media/");
            // The winner comes back with a trailing slash, although it was added without one.
            // getCheckedServer keeps that same result after the callback.
            assertEquals("http://localhost:" + port + "/", check().getUri());
            assertEquals("http://localhost:" + port + "/", ServerManager.getInstance().getCheckedServer().getUri());

            Samples.reset(ServerManager.class);
            add("http://127.0.0.1:" + port + "/media/");
            // With only the unreachable server registered, the callback gets null and no server is
            // kept as checked.
            assertNull(check());
            assertNull(ServerManager.getInstance().getCheckedServer());
        } finally {
            content.stop();
        }
    }

    private static void add(String uri) {
        Server server = new Server();
        server.setUri(uri);
        ServerManager.getInstance().addServer(server);
    }

    private static Server check() throws Exception {
        // One-element arrays let the anonymous handler write values that the enclosing method
        // reads afterwards.
        final Server[] result = new Server[1];
        final boolean[] done = {false};
        ServerManager.getInstance().checkServers(new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                result[0] = server;
                done[0] = true;
            }
        });
        // The callback can arrive later than the call, so the method blocks until done is set.
        Samples.await(() -> done[0]);
        return result[0];
    }
}
