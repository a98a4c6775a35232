/*
 * Checks which suite name is negotiated under different suite settings. negotiate builds a server
 * and client on a fresh port, with certificates or with a pre-shared key. It applies one
 * customizer to each side, connects and returns the suite name reported by the client socket. only
 * builds a customizer that limits a side to a single CipherSuiteElement.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;

import com.lormerex.ptls.Constant.CipherSuiteElement;

public class CipherSuiteTest {

    /** cert 가 null 이면 pre-shared key 로 연결; 협상된 suite 이름 */
    static String negotiate(String cert, Consumer<Ptls> clientSet, Consumer<Ptls> serverSet) throws PtlsException {
        String port = Peers.port();
        // A null cert goes down Peers.init's branch with no certificate files.
        PtlsServer server = Peers.server(Constant.Transport.TLS, cert==null ? null : "server", port);
        PtlsClient client = Peers.init(new PtlsClient(), Constant.Transport.TLS, cert);
        // Both sides get the same identity and key only in the pre-shared-key case.
        for(Ptls ptls : new Ptls[]{ server, client })
            if(cert==null)
                ptls.setPreSharedKey("id".getBytes(), "key".getBytes());
        // Customizers run after init and the key setup and before connect, so their suite limits
        // apply to this handshake.
        clientSet.accept(client);
        serverSet.accept(server);
        // Index 0 is the client socket. A failed handshake surfaces here as a PtlsException.
        return Peers.connect(server, client, "127.0.0.1", port)[0].getSessionCiphersuite();
    }

    static Consumer<Ptls> only(CipherSuiteElement e){
        return ptls -> ptls.setCustomCipherSuiteList(new CipherSuiteElement[]{ e });
    }

    @Test
    public void aria128OnBothSides() throws Exception {
        Consumer<Ptls> aria128 = ptls -> ptls.config(Constant.ConfigType.CIPHER_SUITE, Constant.CipherSuite.ARIA128.ordinal());
        // Reported names use hyphens, hence the hyphenated substring.
        assertTrue(negotiate("client", aria128, aria128).contains("-ARIA-128-"));
    }

    @Test
    public void customListGivesThatSuite() throws Exception {
        // The expected name is the enum name with '_' replaced by '-'. For example,
        // TLS_PSK_WITH_ARIA_256_GCM_SHA384 becomes "TLS-PSK-WITH-ARIA-256-GCM-SHA384". PSK suites
        // are run with a null cert, so they use the pre-shared key.
        for(CipherSuiteElement e : new CipherSuiteElement[]{ CipherSuiteElement.TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256,
                CipherSuiteElement.TLS_PSK_WITH_ARIA_256_GCM_SHA384 })
            assertEquals(e.name().replace('_', '-'), negotiate(e.name().contains("PSK") ? null : "client", only(e), only(e)));
    }

    @Test
    public void disjointListsFail() {
        // The two one-suite lists share no suite, so the handshake cannot agree and negotiate
        // throws.
        assertThrows(PtlsException.class, () -> negotiate("client",
                only(CipherSuiteElement.TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256),
                only(CipherSuiteElement.TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384)));
    }
}
