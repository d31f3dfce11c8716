/*
 * Drives VotifierServer over loopback sockets, as a vote list would. start reserves a free port
 * and starts a server whose sink puts each vote's service, user and address into the votes queue.
 * The test then sends one V1 RSA block and several V2 HMAC-signed JSON frames, and checks the
 * queue and the text the server sends back. Every server started is kept in servers and stopped
 * after each test.
 */
package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built-in listener's two protocols, spoken over a real socket on 127.0.0.1. */
class VotifierServerTest {

    /**
     * Filled by the sink; poll with a timeout lets a test wait a bounded time for a vote, or show
     * that none arrived.
     */
    private final BlockingQueue<List<String>> votes = new LinkedBlockingQueue<>();
    private final List<VotifierServer> servers = new ArrayList<>();

    @AfterEach
    void stop() {
        // Stops every server a test started, including ones that test's assertions left running
        // after a failure.
        servers.forEach(VotifierServer::stop);
    }

    @Test
    void acceptsV1AndSignedV2AndRefusesBadFrames(@TempDir Path dir) throws Exception {
        // The second call with the same folder must load the stored pair rather than make a new
        // one, so both public keys print the same.
        KeyPair keys = VotifierServer.loadOrCreateKeys(dir.toFile());
        // A restart must keep the public key the vote lists were given.
        assertEquals(VotifierServer.publicKeyText(keys), VotifierServer.publicKeyText(VotifierServer.loadOrCreateKeys(dir.toFile())));
        int port = start(keys, "secret-token");

        // V1 is a bare RSA/PKCS#1 block encrypted with the server's public key and holding VOTE
        // followed by service, user and address lines. It is written straight after the greeting,
        // with no length prefix.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        byte[] block = rsa.doFinal("VOTE\nListA\nSteve\n10.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        try (Socket s = new Socket("127.0.0.1", port)) {
            greeting(s);
            s.getOutputStream().write(block);
            // The sink gets the three fields in the order the block listed them.
            assertEquals(List.of("ListA", "Steve", "10.0.0.1"), votes.poll(5, TimeUnit.SECONDS));
        }

        assertEquals("{\"status\":\"ok\"}", v2(port, "secret-token", null));
        assertEquals(List.of("ListB", "Alex", "10.0.0.2"), votes.poll(5, TimeUnit.SECONDS));
        // A different token gives a different HMAC, so the server refuses the frame and names
        // CorruptedFrameException as the cause.
        assertTrue(v2(port, "other-token", null).contains("\"cause\":\"CorruptedFrameException\",\"error\":\"signature is not valid"));
        // The signature is valid, but the challenge does not match the one the greeting sent, so
        // the vote is refused.
        assertTrue(v2(port, "secret-token", "stale").contains("\"error\":\"challenge is not valid\""));

        // A second server on the same keys but with an empty token, which refuses every V2 vote
        // with the NoToken cause.
        int tokenless = start(keys, "");
        assertTrue(v2(tokenless, "", null).contains("\"cause\":\"NoToken\""));
        // Both accepted votes were already taken from the queue, so anything here came from one of
        // the three refused frames.
        assertNull(votes.poll(200, TimeUnit.MILLISECONDS), "a refused vote reached the sink");
    }

    private int start(KeyPair keys, String token) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can bind it, which leaves a short window in which another process could take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        VotifierServer server = new VotifierServer(Logger.getAnonymousLogger(),
                (service, user, address) -> votes.add(List.of(service, user, address)), keys, token, false);
        servers.add(server);
        server.start("127.0.0.1", port);
        return port;
    }

    private static String greeting(Socket s) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads single bytes up to the newline, because the greeting line, "VOTIFIER 2 " followed
        // by the challenge, comes before any reply to a frame.
        for (int c; (c = s.getInputStream().read()) != '\n'; ) line.append((char) c);
        assertTrue(line.toString().startsWith("VOTIFIER 2 "), line.toString());
        return line.substring("VOTIFIER 2 ".length());
    }

    /** Sends one V2 vote signed with {@code token}, echoing the challenge unless one is given; returns the reply. */
    private static String v2(int port, String token, String challenge) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            String echoed = greeting(s);
            String payload = Json.object().put("serviceName", "ListB").put("username", "Alex")
                    .put("address", "10.0.0.2").put("challenge", challenge == null ? echoed : challenge).build();
            Mac mac = Mac.getInstance("HmacSHA256");
            // HmacSHA256 cannot take an empty key, since SecretKeySpec throws on one, so an empty
            // token signs with a placeholder; the tokenless server refuses the frame before
            // checking the signature anyway.
            mac.init(new SecretKeySpec((token.isEmpty() ? "x" : token).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            byte[] frame = Json.object().put("payload", payload).put("signature", signature).build()
                    .getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // The frame is a two-byte magic number, then the JSON length as a big-endian short,
            // then the JSON bytes; writeShort keeps only the low 16 bits, so a frame must stay
            // under 65536 bytes.
            out.writeShort(0x733A);
            out.writeShort(frame.length);
            out.write(frame);
            out.flush();
            // readAllBytes returns only when the server closes the connection, so the whole reply
            // is read as one string.
            return new String(new DataInputStream(s.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
