package com.seltelix.votingsite;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A built-in Votifier vote listener, for when no other plugin owns the
 * Votifier port.
 *
 * <h2>The two protocols</h2>
 * <ul>
 *   <li><b>V1</b> is one RSA-encrypted block the size of the key modulus (256
 *       bytes for the usual 2048-bit key).</li>
 *   <li><b>V2</b> is a framed, HMAC-signed JSON payload. It needs the token;
 *       without one, V2 votes are refused.</li>
 * </ul>
 */
public final class VotifierServer {

    /** The magic that opens a V2 frame, read as an unsigned short. */
    private static final int V2_MAGIC = 0x733A;

    private static final int TIMEOUT_MS = 5_000;

    private final Logger log;
    private final Sink sink;
    private final PrivateKey privateKey;
    /** Length of one V1 block, which is the modulus size in bytes. */
    private final int blockSize;
    private final String token;
    private final boolean debug;

    private ServerSocket serverSocket;
    private ThreadPoolExecutor workers;

    /** Where a decoded vote goes. */
    public interface Sink {
        void vote(String serviceName, String username, String address);
    }

    public VotifierServer(Logger log, Sink sink, KeyPair keys, String token, boolean debug) {
        this.log = log;
        this.sink = sink;
        this.privateKey = keys.getPrivate();
        // The modulus bit length divided by 8 gives the V1 block length; a 2048-bit key gives 256
        // bytes. A modulus whose bit length is not a multiple of 8 would give a block one byte
        // short.
        this.blockSize = ((RSAPrivateKey) keys.getPrivate()).getModulus().bitLength() / 8;
        this.token = token;
        this.debug = debug;
    }

    /** Start listening. Throws if the port is taken. */
    public void start(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(host == null || host.isBlank() ? new InetSocketAddress(port) : new InetSocketAddress(host, port));

        // A bounded pool, so a flood of connections cannot grow the number of
        // threads and queued sockets without limit.
        this.workers = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
                runnable -> {
                    Thread thread = new Thread(runnable, "VotingSite-Votifier");
                    thread.setDaemon(true);
                    return thread;
                }, (runnable, pool) -> {
                    // Queue full: reject, so acceptLoop drops the connection.
                    throw new RejectedExecutionException("Votifier queue full");
                });

        Thread acceptor = new Thread(this::acceptLoop, "VotingSite-Votifier-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (workers != null) {
            workers.shutdownNow();
        }
    }

    private void acceptLoop() {
        // Closing the server socket in stop() both ends this loop and makes accept() throw.
        while (!serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException closed) {
                // Return rather than loop, so a closed socket cannot spin this thread.
                return; // stop() was called
            }
            try {
                workers.execute(() -> handle(client));
            } catch (RuntimeException busy) {
                // The pool rejects when all four threads are busy and 32 sockets are queued; the
                // connection is closed at once instead of being held.
                close(client);
            }
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            // A peer that connects and then says nothing must not be able to
            // hold the connection open forever.
            client.setSoTimeout(TIMEOUT_MS);
            OutputStream out = client.getOutputStream();
            DataInputStream in = new DataInputStream(client.getInputStream());

            // A fresh challenge per connection; a V2 vote must echo it inside its signed payload.
            String challenge = randomString(32);
            // The greeting goes out before anything is read, since a V2 sender needs the challenge
            // to sign its vote.
            out.write(("VOTIFIER 2 " + challenge + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            // The first two bytes decide the protocol: exactly the V2 magic means a V2 frame,
            // anything else is taken as the start of a V1 block.
            int head = in.readUnsignedShort();
            if (head == V2_MAGIC) {
                // The V2 frame length is an unsigned short, so a message is at most 65535 bytes
                // and the buffer can never be negative or unbounded.
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                try {
                    readV2(new String(message, StandardCharsets.UTF_8), challenge, client);
                    reply(out, "{\"status\":\"ok\"}");
                } catch (VoteException failure) {
                    reply(out, Json.object().put("status", "error")
                            .put("cause", failure.cause).put("error", failure.getMessage()).toString());
                    if (debug) {
                        log.info("Votifier: refused a v2 vote from "
                                + client.getInetAddress().getHostAddress() + ": " + failure.getMessage());
                    }
                }
            } else {
                // V1: an encrypted block. We consumed two bytes off it reading the
                // "header" that turned out not to be one, so put them back.
                byte[] block = new byte[blockSize];
                // Restore the two bytes already read as the header, high byte first, so the block
                // matches what the sender encrypted.
                block[0] = (byte) (head >> 8);
                block[1] = (byte) head;
                // readFully blocks until the whole block arrives; the socket timeout ends a sender
                // that stops short.
                in.readFully(block, 2, blockSize - 2);
                readV1(block);
            }
        } catch (Exception ex) {
            if (debug) {
                log.info("Votifier: dropped a connection: " + ex.getClass().getSimpleName()
                        + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Decrypt and read a V1 vote. V1 has no built-in way to prove the sender
     * is trusted - anything that can read our public key can send us one of
     * these.
     */
    private void readV1(byte[] block) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        String plain = new String(rsa.doFinal(block), StandardCharsets.UTF_8);

        // A V1 block is newline-separated: "VOTE", service, username, then an optional address
        // that defaults to empty.
        String[] lines = plain.split("\n");
        if (lines.length < 3 || !lines[0].trim().equals("VOTE")) {
            // A key that decrypts to garbage is almost always the wrong public key
            // on the vote-list side, so say that rather than just "bad vote".
            throw new IOException("not a VOTE block (wrong public key on the vote site?)");
        }
        sink.vote(lines[1].trim(), lines[2].trim(), lines.length > 3 ? lines[3].trim() : "");
    }

    private void readV2(String message, String challenge, Socket client) throws VoteException {
        // Refuse V2 before parsing anything when no token is set, since the HMAC key would be
        // empty.
        if (token == null || token.isBlank()) {
            throw new VoteException("NoToken", "this server has no Votifier token");
        }
        Map<String, Object> outer;
        String payload;
        Map<String, Object> vote;
        try {
            outer = Json.asObject(Json.parse(message));
            // The signature covers the payload string exactly as sent, so it is parsed from that
            // string and the HMAC below is computed over the same text.
            payload = Json.string(outer, "payload", "");
            vote = Json.asObject(Json.parse(payload));
        } catch (RuntimeException bad) {
            throw new VoteException("CorruptedFrameException", "bad JSON");
        }

        byte[] given;
        try {
            // A missing signature decodes to zero bytes and then fails the comparison below.
            given = Base64.getDecoder().decode(Json.string(outer, "signature", ""));
        } catch (IllegalArgumentException bad) {
            throw new VoteException("CorruptedFrameException", "signature is not Base64");
        }
        // Compare in constant time: it is a MAC.
        if (!MessageDigest.isEqual(hmac(payload), given)) {
            throw new VoteException("CorruptedFrameException", "signature is not valid (invalid token?)");
        }
        // The challenge is what stops a signed vote being replayed at us.
        if (!challenge.equals(Json.string(vote, "challenge", ""))) {
            throw new VoteException("CorruptedFrameException", "challenge is not valid");
        }

        String username = Json.string(vote, "username", "").trim();
        if (username.isEmpty()) {
            throw new VoteException("CorruptedFrameException", "no username");
        }
        // The address falls back to the connecting peer's address when the vote does not carry
        // one.
        sink.vote(Json.string(vote, "serviceName", "").trim(), username,
                Json.string(vote, "address", client.getInetAddress().getHostAddress()));
    }

    /** The token doubles as the HMAC key. */
    private byte[] hmac(String payload) throws VoteException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Any change to how the token is encoded here stops every existing V2 sender's
            // signature from matching.
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) { // both of these are JVM-guaranteed
            throw new VoteException("InternalError", "HMAC unavailable");
        }
    }

    private static void reply(OutputStream out, String json) throws IOException {
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static final class VoteException extends Exception {
        private static final long serialVersionUID = 1L;
        final String cause;

        VoteException(String cause, String message) {
            super(message);
            this.cause = cause;
        }
    }

    // ------------------------------------------------------------------
    // Key and token material
    // ------------------------------------------------------------------

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // 36 symbols per character drawn from SecureRandom; 32 characters for a challenge, 26
            // for a generated token.
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /**
     * Load the listener's RSA keys from the given folder, making them on first
     * run. The files are the X.509 public key and the PKCS#8 private key, both
     * Base64.
     */
    public static KeyPair loadOrCreateKeys(File dir) throws Exception {
        File pub = new File(dir, "public.key");
        File priv = new File(dir, "private.key");
        KeyFactory rsa = KeyFactory.getInstance("RSA");

        // Existing keys are reused only when both files are present; otherwise a new pair replaces
        // both, which changes the public key given to vote lists.
        if (pub.isFile() && priv.isFile()) {
            PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(readBase64(pub)));
            PrivateKey privateKey = rsa.generatePrivate(
                    new PKCS8EncodedKeySpec(readBase64(priv)));
            return new KeyPair(publicKey, privateKey);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The folder is created only after the pair exists, and a failure to create it is reported
        // rather than writing into a missing folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Files.writeString(pub.toPath(), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        Files.writeString(priv.toPath(), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        return pair;
    }

    /** The public key as Base64 text. */
    public static String publicKeyText(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static byte[] readBase64(File file) throws IOException {
        String text = Files.readString(file.toPath())
                .replaceAll("-----[^-]*-----", "") // tolerate PEM armouring
                .replaceAll("\\s+", "");
        return Base64.getDecoder().decode(text);
    }

    /**
     * Write the listener token into config.yml. Edits the line in place rather
     * than round-tripping the whole file through a YAML parser, which would
     * throw away every comment. Returns false when there is no {@code token:}
     * line to edit.
     */
    public static boolean writeToken(File configFile, String token) throws IOException {
        String text = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
        // Keep the file's own line endings when writing back.
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps trailing empty strings, so a final newline survives the round trip.
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));

        boolean inSection = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Any unindented, non-comment line starts a new top-level key; only a
            // votifier-listener section counts.
            if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("#")) {
                inSection = line.startsWith("votifier-listener:");
                continue;
            }
            if (inSection && line.trim().startsWith("token:")) {
                // Keeps the original indentation so the line stays inside its section.
                String indent = line.substring(0, line.indexOf("token:"));
                // Only the first token line in the section is replaced, and the file is written at
                // once.
                lines.set(i, indent + "token: \"" + token + "\"");
                Files.writeString(configFile.toPath(), String.join(eol, lines), StandardCharsets.UTF_8);
                return true;
            }
        }
        // Nothing is written when no token line is found.
        return false;
    }
}
