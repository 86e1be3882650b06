package com.aldenor.orpheodroidui.menu.trigger.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import contentserver.ContentServer;

/**
 * The sample triggering data (stubs/content/triggering-rs) served where TriggeringRS calls: its host resolves to
 * this machine (stubs/hosts), its URLs name no port, so the copy is served on port 80. A copy, as the update and
 * delete calls change the files.
 */
public final class TriggeringData {

    public static ContentServer serve() throws IOException {
        Path copy = Files.createTempDirectory("triggering");
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(from.resolve("triggering-rs"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        ContentServer server = new ContentServer(copy.toFile(), 80);
        server.start();
        return server;
    }
}
