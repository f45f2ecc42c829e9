// Stand-in plug-ins' descriptors: where the stand-in server finds the plugin.yml of each, on the stubs' own class path.
package dev.torrivan.w.standin.plugins;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

/**
 * The folder holding {@code standin-plugins/NAME/plugin.yml}, for {@code StandinServer.load}: its main class
 * is then found through the server's own class loader, so the API stand-ins and the plug-in share it.
 */
public final class Standins {

    private Standins() {
    }

    /** NAME is the plug-in's name: Vault, PlaceholderAPI, MiniPlaceholders, WorldGuard, BlueMap, dynmap or squaremap. */
    public static Path path(String name) {
        var url = Standins.class.getResource("/standin-plugins/" + name + "/plugin.yml");
        if (url == null) throw new IllegalArgumentException("No stand-in plug-in named " + name);
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException open) {
                    // opened by an earlier call
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot read the stand-in plug-in " + name, e);
        }
    }
}
