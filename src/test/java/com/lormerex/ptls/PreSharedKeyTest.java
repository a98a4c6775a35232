/*
 * Tests connections that use a pre-shared key and no certificates. server(port) builds a server
 * with identity "device" and key "secret key". connect builds a client with the given identity and
 * key and connects it to that server. The tests cover a matching static key, a setPsk callback
 * that supplies keys per identity, and refusal of a wrong key or an unknown identity.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;

public class PreSharedKeyTest {

    static PtlsServer server(String port){
        PtlsServer server = Peers.server(Constant.Transport.TLS, null, port);
        // setPreSharedKey returns 0 on success.
        assertEquals(0, server.setPreSharedKey("device".getBytes(), "secret key".getBytes()));
        return server;
    }

    static PtlsSocket[] connect(PtlsServer server, String port, String id, String key) throws PtlsException {
        PtlsClient client = Peers.init(new PtlsClient(), Constant.Transport.TLS, null);
        assertEquals(0, client.setPreSharedKey(id.getBytes(), key.getBytes()));
        return Peers.connect(server, client, "127.0.0.1", port);
    }

    @Test
    public void staticKeyOnBothSides() throws Exception {
        String port = Peers.port();
        Peers.exchange(connect(server(port), port, "device", "secret key"));
    }

    @Test
    public void callbackKnowsEachIdentity() throws Exception {
        String port = Peers.port();
        PtlsServer server = server(port);
        Map<String, String> keys = Map.of("alice", "alice key", "bob", "bob key");
        // null for "device": the server's own key serves
        server.setPsk(id -> keys.containsKey(new String(id)) ? keys.get(new String(id)).getBytes() : null);
        // Each pass opens a new client connection to the same server. For "device", which the map
        // lacks, getOrDefault supplies the server's static key.
        for(String id : new String[]{ "alice", "bob", "device" }){
            PtlsSocket[] s = connect(server, port, id, keys.getOrDefault(id, "secret key"));
            // Sending the identity text shows that each session carries data, not just that the
            // handshake finished.
            Peers.send(s[0], s[1], id);
        }
    }

    @Test
    public void wrongKeyOrIdentityFails() {
        String port = Peers.port();
        PtlsServer server = server(port);
        // Known identity with the wrong key.
        assertThrows(PtlsException.class, () -> connect(server, port, "device", "other key"));
        // No callback is set on this server, so "carol" is unknown even with the right key.
        assertThrows(PtlsException.class, () -> connect(server, port, "carol", "secret key"));
    }
}
