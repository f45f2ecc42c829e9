package dev.torrivan.w.claims;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WScheduler;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Removes the claims of players who have not been online for a configured
 * number of days.
 *
 * Subclaims and claims owned by the server are never swept. Each owner's
 * claims are measured from when that owner was last seen online, or from when
 * the claim was created, whichever is later.
 *
 * Every removal is logged to the console with the owner, the claim ids and
 * how long the owner has been away, and can be undone with
 * {@code /claim restore}.
 */
final class InactiveClaims {
    static final long DAY = 24L * 60 * 60 * 1000;
    /** How far ahead the plan looks for claims about to lapse. */
    static final long SOON = 7 * DAY;
    /** Delay before the first sweep after startup. */
    static final long FIRST_CHECK_TICKS = 20L * 60;
    /** Twelve hours of game ticks between sweeps. */
    static final long CHECK_EVERY_TICKS = 20L * 60 * 60 * 12;
    /** Actor recorded when a claim is expired by the sweep. */
    static final JournalEvent.Actor ACTOR = JournalEvent.Actor.system("W Claims");

    /** One owner's claims that are due or about to lapse. */
    record Owner(UUID owner, long lastSeen, List<RegionService.Region> claims) {}

    /**
     * The lapsing claims, grouped by owner: {@code due} have already lapsed,
     * {@code soon} lapse within {@link #SOON}.
     *
     * {@code days} is the configured number of inactive days the plan was made
     * under, zero when the feature is off.
     */
    record Plan(int days, List<Owner> due, List<Owner> soon) {}

    private final Claims claims;
    private final Supplier<ClaimsConfig> config;
    private final Clock clock;
    /** Last time the owner was seen online here, 0 if never. */
    private final ToLongFunction<UUID> lastSeen;
    /** Resolved for the log line; null where nothing knows it. */
    private final Function<UUID, String> names;
    private final Logger log;

    /** When the next sweep is due, in millis; set whenever a sweep is scheduled. */
    private volatile long nextCheck;
    private volatile boolean stopped;

    InactiveClaims(Claims claims,
                    Supplier<ClaimsConfig> config,
                    Clock clock,
                    ToLongFunction<UUID> lastSeen,
                    Function<UUID, String> names,
                    Logger log) {
        this.claims = claims;
        this.config = config;
        this.clock = clock;
        this.lastSeen = lastSeen;
        this.names = names;
        this.log = log;
    }

    /**
     * The grace is counted from whichever comes later: when the owner was last
     * seen online, or when the claim was created.
     *
     * A claim is due when its grace has ended by {@code at}, and soon when it
     * ends within {@link #SOON} after {@code at}. Owners are sorted by how long
     * they have been gone, longest first.
     */
    Plan plan(long at) {
        int days = config.get().inactiveDays();
        // Zero turns the feature off; the empty plan records days as 0.
        if (days == 0) return new Plan(0, List.of(), List.of());
        long keep = days * DAY;

        Map<UUID, List<RegionService.Region>> byOwner = claims.all().stream()
            .filter(r -> !r.subclaim())
            .filter(r -> !r.owner().equals(RegionService.Region.SERVER))
            .collect(Collectors.groupingBy(RegionService.Region::owner));

        List<Owner> due = new ArrayList<>();
        List<Owner> soon = new ArrayList<>();
        byOwner.forEach((owner, owned) -> {
            long seen = lastSeen.applyAsLong(owner);
            Map<Boolean, List<RegionService.Region>> split = new HashMap<>();
            for (RegionService.Region r : owned) {
                // A never-seen owner reports 0, so creation time wins. For example, seen on day 0,
                // created on day 5, with 30 inactive days, the claim lapses on day 35.
                long until = Math.max(seen, claims.createdAt(r.id())) + keep;
                // Claims lapsing after at + SOON are left out. The key is true for due and false
                // for soon, so one owner can appear in both lists with different claims.
                if (until <= at + SOON) split.computeIfAbsent(until <= at, k -> new ArrayList<>()).add(r);
            }
            split.forEach((now, regions) -> {
                // Sorting by id keeps the ids in the log line in a fixed order.
                regions.sort(Comparator.comparingLong(RegionService.Region::id));
                (now ? due : soon).add(new Owner(owner, seen, regions));
            });
        });

        // An earlier lastSeen means gone longer, so never-seen owners (0) come first. Ties fall
        // back to the UUID so the order is always the same.
        Comparator<Owner> longestGone = Comparator.comparingLong(Owner::lastSeen)
            .thenComparing(Owner::owner);
        due.sort(longestGone);
        soon.sort(longestGone);
        return new Plan(days, due, soon);
    }

    /** {@link #plan(long)} as of the moment the next sweep is scheduled for. */
    Plan plan() {
        return plan(nextCheck);
    }

    /** Millis past epoch when the next sweep is due. */
    long nextCheck() {
        return nextCheck;
    }

    /**
     * Removes every claim currently due, logging one line per owner.
     * Returns how many claims were removed.
     */
    int sweep() {
        long at = clock.millis();
        Plan plan = plan(at);
        int removed = 0;
        for (Owner o : plan.due()) {
            // Whole days, rounded down: 36 hours away reads as 1 day.
            long days = (at - o.lastSeen()) / DAY;
            String gone = o.lastSeen() == 0L
                ? "never online on this server"
                : "not online for " + days + (days == 1L ? " day" : " days");
            List<Long> ids = new ArrayList<>();
            for (RegionService.Region r : o.claims()) {
                // Only claims for which expire returns a value are counted and named in the log.
                claims.expire(r.id(), ACTOR, gone + "; inactive-days is " + plan.days())
                    .ifPresent(x -> ids.add(r.id()));
            }
            // An owner whose claims all failed to expire gets no log line.
            if (!ids.isEmpty()) {
                String name = names.apply(o.owner());
                // With no name known, the UUID string is what the restore hint names.
                String who = name != null ? name : o.owner().toString();
                log.info("Removed " + ids.size() + (ids.size() == 1 ? " claim" : " claims")
                    + " of " + who + " (" + ids.stream().map(String::valueOf).collect(Collectors.joining(", "))
                    + "), " + gone + ". /claim restore " + who + " brings them back.");
                removed += ids.size();
            }
        }
        return removed;
    }

    void start(WScheduler scheduler) {
        schedule(scheduler, FIRST_CHECK_TICKS);
    }

    void stop() {
        stopped = true;
    }

    private void schedule(WScheduler scheduler, long ticks) {
        // A tick is 50 ms at 20 ticks per second, so the first check lands 1,200 ticks (one
        // minute) out and later ones 864,000 ticks (43,200,000 ms, twelve hours) out.
        nextCheck = clock.millis() + ticks * 50L;
        // The sweep itself runs off the main thread, then schedules the next one.
        scheduler.runGlobalLater(() -> scheduler.runAsync(() -> {
            // Returning here also skips rescheduling, so a stopped instance schedules nothing
            // further.
            if (stopped) return;
            try {
                sweep();
            } catch (RuntimeException e) {
                // A failed sweep does not stop future checks.
                log.log(Level.SEVERE, "Could not check for inactive claims; trying again in 12 hours", e);
            }
            // The next check is scheduled only after this sweep ends, so sweeps never overlap, and
            // each gap runs from one sweep's end.
            schedule(scheduler, CHECK_EVERY_TICKS);
        }), ticks);
    }
}
