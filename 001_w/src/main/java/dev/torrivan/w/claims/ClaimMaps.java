/*
 * Turns the top-level claims into plain rectangles with English labels and pushes the whole list
 * to every registered map layer. A global task that reschedules itself calls refresh at a fixed
 * tick interval. refresh compares the claims' version object by identity with the one last drawn,
 * and draws only when it differs, when redraw has cleared it, or when a layer reports its drawing
 * lost. add and redraw only clear the remembered version, so the drawing itself happens on the
 * scheduler's next run. stop ends the chain at that run.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WScheduler;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

/** Plain claim data, drawn on every registered map layer. */
final class ClaimMaps {
    static final int CLAIM_COLOR = 0x3FA9F5;
    static final int SERVER_COLOR = 0xF5A623;
    static final String ID = "w-claims";
    private static final long EVERY_TICKS = 100;

    /**
     * Bounds are block coordinates with east and south exclusive: area adds one to the region's
     * max X and Z, so a claim covering X 0 to 9 gets west 0 and east 10.
     */
    record Area(String id, UUID world, String label, int west, int north, int east, int south, boolean server) {
        int color() {
            return server ? SERVER_COLOR : CLAIM_COLOR;
        }
    }

    /** A map: passing the whole snapshot to {@link #show} replaces the previous drawing. */
    interface Layer {
        void show(List<Area> areas);

        /** Whether the drawing is gone from the map and has to be drawn again. */
        default boolean lost() {
            return false;
        }
    }

    private final Claims claims;
    private final Function<UUID, String> names;
    private final Logger log;
    /**
     * Copy-on-write, so add can run while refresh iterates without a
     * ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    /**
     * Identity of the claims version last drawn, or null to force the next refresh to draw;
     * volatile so a clear from redraw is seen by the thread that refreshes.
     */
    private volatile Object shown;
    private volatile boolean stopped;

    ClaimMaps(Claims claims, Function<UUID, String> names, Logger log) {
        this.claims = claims;
        this.names = names;
        this.log = log;
    }

    void add(Layer layer) {
        layers.add(layer);
        redraw();
    }

    /** Whether any map layer is registered. */
    boolean any() {
        return !layers.isEmpty();
    }

    /** Draw at the next refresh, whether or not the claims changed since the last one. */
    void redraw() {
        shown = null;
    }

    void start(WScheduler scheduler) {
        // Each run schedules the next only after refresh returns, so runs never overlap; once
        // stopped is set the chain ends, and start must be called again to resume.
        stopped = false;
        scheduler.runGlobalLater(() -> {
            if (stopped) {
                return;
            }
            refresh();
            start(scheduler);
        }, EVERY_TICKS);
    }

    void stop() {
        stopped = true;
    }

    void refresh() {
        Object version = claims.version();
        // A vanished drawing must come back even if nothing about the claims changed.
        if (version == shown && layers.stream().noneMatch(ClaimMaps::lost)) {
            return;
        }
        // Stored before drawing, so a layer that throws is not tried again until the version
        // changes, redraw is called or a layer reports lost.
        shown = version;
        List<Area> areas = areas();
        for (Layer layer : layers) {
            try {
                layer.show(areas);
            } catch (RuntimeException | LinkageError e) {
                // A failing layer is logged and skipped so the remaining layers still get the
                // snapshot.
                log.log(Level.WARNING, "Could not draw claims on " + layer, e);
            }
        }
    }

    /** Every top-level claim as plain data, ordered by id. */
    List<Area> areas() {
        return claims.all().stream()
                .filter(r -> !r.subclaim())
                .sorted(Comparator.comparingLong(RegionService.Region::id))
                .map(this::area)
                .toList();
    }

    private Area area(RegionService.Region r) {
        String known = names.apply(r.owner());
        // Falls back to the raw UUID text when the name lookup returns null.
        ComponentLike owner = Argument.string("owner", known == null ? r.owner().toString() : known);
        String name = claims.claimName(r.id());
        Component label = name == null
                ? Component.translatable("w-claims.map.claim", owner)
                : Component.translatable("w-claims.map.claim-named", Argument.string("name", name), owner);
        return new Area("claim-" + r.id(), r.world(), text(label),
                r.minX(), r.minZ(), r.maxX() + 1, r.maxZ() + 1, r.owner().equals(RegionService.Region.SERVER));
    }

    private static boolean lost(Layer layer) {
        try {
            return layer.lost();
        } catch (RuntimeException | LinkageError e) {
            // A layer whose check throws counts as not lost, so it cannot force a redraw on every
            // interval.
            return false;
        }
    }

    static String layerLabel() {
        return text(Component.translatable("w-claims.map.layer"));
    }

    /** Renders the message in English as plain text. */
    static String text(Component component) {
        return PlainTextComponentSerializer.plainText()
                .serialize(GlobalTranslator.render(component, Locale.ENGLISH));
    }

    static String html(String text) {
        // The ampersand is escaped first so the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
