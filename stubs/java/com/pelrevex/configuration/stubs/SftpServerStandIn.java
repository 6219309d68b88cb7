/*
 * start binds the server once and later calls only set the volatile serving flag back on; stop
 * clears it so the accept listener rejects each new connection, and only close unbinds, letting
 * start bind again.
 */
package com.pelrevex.configuration.stubs;

import android.content.res.Resources;

import com.pelrevex.configuration.R;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.io.IoAcceptor;
import org.apache.sshd.common.io.IoServiceEventListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * Stand-in for the backup server: a real SFTP server (Apache MINA SSHD) on the host and port of
 * res/values/backup_server.xml, accepting its user and password and serving a fresh temp folder
 * that already holds the main backup folder.
 */
public class SftpServerStandIn {

    private final Resources resources;
    private final Path root;
    private SshServer server;
    private volatile boolean serving;

    public SftpServerStandIn(Resources resources) {
        this.resources = resources;
        try {
            root = Files.createTempDirectory("sftp-stand-in");
            Files.createDirectories(file(resources.getString(R.string.sftp_main_path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts serving; fails when the port is taken. */
    public void start() throws IOException {
        serving = true;
        if (server != null) return;
        String user = resources.getString(R.string.sftp_user);
        String password = resources.getString(R.string.sftp_password);
        SshServer newServer = SshServer.setUpDefaultServer();
        newServer.setHost(resources.getString(R.string.sftp_host));
        newServer.setPort(resources.getInteger(R.integer.sftp_port));
        newServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        newServer.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        newServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        newServer.setFileSystemFactory(new VirtualFileSystemFactory(root));
        newServer.setIoServiceEventListener(new IoServiceEventListener() {
            @Override
            public void connectionAccepted(IoAcceptor acceptor, SocketAddress local, SocketAddress remote,
                    SocketAddress service) throws IOException {
                if (!serving) throw new IOException("server down");
            }
        });
        try {
            newServer.start();
        } catch (IOException e) {
            newServer.stop(true);
            throw e;
        }
        server = newServer;
    }

    /**
     * Drops every connection from now on, as a server that is down; the port stays held, so no
     * other run on this machine serves in its place.
     */
    public void stop() {
        serving = false;
    }

    public boolean isRunning() {
        return serving && server != null && server.isStarted();
    }

    /** Frees the port. */
    public void close() {
        try {
            if (server != null) server.stop(true);
        } catch (IOException ignored) {
        }
        server = null;
    }

    /** The local file behind a path on the server. */
    public Path file(String serverPath) {
        return root.resolve(serverPath.replaceFirst("^/+", ""));
    }
}
