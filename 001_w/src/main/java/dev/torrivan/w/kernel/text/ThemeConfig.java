/*
 * Holds the message theme and turns its colour names into MiniMessage: `expand` rewrites
 * `<prefix>`, `<brand>` and the six colour tags using the colours and the module's style, `style`
 * resolves that style, and `play` sends a feedback sound. Both `style` and `play` look in the
 * configured maps first, then in `DEFAULTS`. Colours and sound keys are checked when each record
 * is built, so a bad config fails at construction rather than when a message is shown.
 */
package dev.torrivan.w.kernel.text;

import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Range;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * The messages' colours, the chat prefix, each module's name and gradient, and the
 * feedback sounds. The lang files use colour <em>names</em> as tags, so
 * recolouring the messages only takes this config.
 */
public record ThemeConfig(
        @Doc("""
            Colours as #rrggbb or a Minecraft colour name. The lang files use them as tags:
            <text> body text, <muted> hints and labels, <value> amounts, names and numbers,
            <good> success, <bad> errors and refusals, <warn> warnings and countdowns.""")
        String text,    // body text
        String muted,   // hints, labels
        String value,   // amounts, names, numbers
        String good,    // success
        String bad,     // error, refusal
        String warn,    // warning, countdown
        @Doc("""
            Starts every chat message whose lang line begins with <prefix>. {module} is the module's
            name below and <brand> its gradient. Write "" for no prefix.""")
        String prefix,
        @Doc("""
            Each module's name in the prefix and the two colours of its <brand> gradient.
            Modules not listed use w-kernel's.""")
        Map<String, ModuleStyle> modules,
        @Doc("""
            Feedback sounds: a Minecraft sound key, volume 0-1 and pitch 0.5-2.
            Write sound: "" to turn one off. Cues that are not listed keep their default.""")
        Map<String, SoundSettings> sounds) {

    /** A module's name in the prefix and the two colours of its gradient. */
    public record ModuleStyle(String name, String from, String to) {
        /**
         * Both gradient ends are checked here, so a bad colour is reported with the field name
         * "from" or "to".
         */
        public ModuleStyle {
            color(from, "from");
            color(to, "to");
        }
    }

    /** A feedback sound: its sound key, volume and pitch; an empty key turns it off. */
    public record SoundSettings(String sound, @Range(min = 0, max = 1) double volume,
            @Range(min = 0.5, max = 2) double pitch) {
        public SoundSettings {
            // An empty key skips the check because it means the cue is silenced, which `play`
            // treats as playing nothing.
            if (!sound.isEmpty()) {
                try {
                    // A malformed key makes `Key.key` throw `InvalidKeyException`, which is
                    // rethrown with an example of a valid key.
                    Key.key(sound);
                } catch (InvalidKeyException e) {
                    throw new IllegalArgumentException(sound + " is not a sound key; use one like minecraft:block.note_block.pling");
                }
            }
        }
    }

    /**
     * `style` and `play` fall back to this when the config lacks a module or cue. Building it runs
     * the same colour checks, so a bad default fails when the class loads.
     */
    public static final ThemeConfig DEFAULTS = new ThemeConfig(
            "#cfd6e0", "#8b95a5", "#ffffff", "#7be38a", "#ff6b6b", "#ffc44d",
            "<brand><b>{module}</b></brand> <dark_gray>»</dark_gray> ",
            ordered(
                    "w-kernel", new ModuleStyle("WPlugins", "#e8ff9a", "#7be36a"),
                    "w-economy", new ModuleStyle("Economy", "#ffe066", "#ffb13d"),
                    "w-claims", new ModuleStyle("Claims", "#d4ffc2", "#7fe39a"),
                    "w-essentials", new ModuleStyle("Essentials", "#f3e6ff", "#c7aeff"),
                    "w-rules", new ModuleStyle("Rules", "#ffd0c2", "#ff8a70")),
            ordered(
                    "success", new SoundSettings("minecraft:entity.experience_orb.pickup", 0.5, 1.2),
                    "error", new SoundSettings("minecraft:block.note_block.bass", 0.6, 0.6),
                    "money", new SoundSettings("minecraft:block.amethyst_block.chime", 0.9, 1.3),
                    "request", new SoundSettings("minecraft:block.note_block.pling", 0.6, 1.4),
                    "teleport", new SoundSettings("minecraft:entity.enderman.teleport", 0.5, 1.0),
                    "countdown", new SoundSettings("minecraft:block.note_block.hat", 0.6, 1.5),
                    "cancel", new SoundSettings("minecraft:block.note_block.bass", 0.6, 0.5),
                    "combat-start", new SoundSettings("minecraft:item.armor.equip_chain", 0.8, 0.8),
                    "combat-end", new SoundSettings("minecraft:block.note_block.chime", 0.6, 1.6)));

    /**
     * The order must match the `values` array in `expand`: index i pairs a tag name with that
     * colour's field.
     */
    private static final String[] COLORS = {"text", "muted", "value", "good", "bad", "warn"};

    /**
     * Only the six colours are checked here; each module style checks its own gradient.
     */
    public ThemeConfig {
        color(text, "text");
        color(muted, "muted");
        color(value, "value");
        color(good, "good");
        color(bad, "bad");
        color(warn, "warn");
    }

    /**
     * The module's configured style, else its default, else w-kernel's gradient
     * under the module's own name.
     */
    public ModuleStyle style(String module) {
        var style = modules.get(module);
        if (style == null) style = DEFAULTS.modules.get(module);
        if (style != null) return style;
        // A configured w-kernel style wins over the default one. For example, an unlisted "w-shop"
        // becomes `ModuleStyle("w-shop", "#e8ff9a", "#7be36a")` when w-kernel isn't configured.
        var kernel = modules.getOrDefault("w-kernel", DEFAULTS.modules.get("w-kernel"));
        return new ModuleStyle(module, kernel.from(), kernel.to());
    }

    /**
     * Plays the cue to the audience. An unknown or silenced cue plays nothing.
     */
    public void play(Audience who, String cue) {
        var s = sounds.get(cue);
        if (s == null) s = DEFAULTS.sounds.get(cue);
        // A volume of zero is treated like an empty key, so nothing is sent.
        if (s == null || s.sound().isEmpty() || s.volume() == 0) return;
        // The sound uses the master source and is emitted at the listener; volume and pitch are
        // narrowed to float.
        who.playSound(Sound.sound(Key.key(s.sound()), Sound.Source.MASTER,
                (float) s.volume(), (float) s.pitch()), Sound.Emitter.self());
    }

    /**
     * Expands a message's theme tags into MiniMessage. A message with no tags is
     * returned as it is.
     */
    public String expand(String message, String module) {
        // With no '<' there can be no tag, so the replacements below are skipped.
        if (message.indexOf('<') < 0) return message;
        var style = style(module);
        // `<prefix>` is replaced first because the prefix itself may contain `<brand>` and colour
        // tags, which the following steps then expand. With the defaults, w-economy's `<prefix>`
        // becomes `<gradient:#ffe066:#ffb13d><b>Economy</b></gradient> <dark_gray>»</dark_gray> `.
        String out = message.replace("<prefix>", prefix.replace("{module}", style.name()))
                .replace("<brand>", "<gradient:" + style.from() + ":" + style.to() + ">")
                .replace("</brand>", "</gradient>");
        String[] values = {text, muted, value, good, bad, warn};
        // Each `<good>` becomes, for example, `<color:#7be38a>`, and its closing tag `</color>`; a
        // named colour such as gold gives `<color:gold>`.
        for (int i = 0; i < COLORS.length; i++) {
            out = out.replace("<" + COLORS[i] + ">", "<color:" + values[i] + ">")
                    .replace("</" + COLORS[i] + ">", "</color>");
        }
        return out;
    }

    private static void color(String value, String field) {
        // A hex colour is accepted first; otherwise the value must be one of the named text
        // colours.
        if (TextColor.fromHexString(value) != null) return;
        if (NamedTextColor.NAMES.value(value) != null) return;
        throw new IllegalArgumentException(field + ": " + value
                + " is not a colour; write #rrggbb or a name like gold");
    }

    /** An unmodifiable, insertion-ordered map built from key, value pairs. */
    private static <V> Map<String, V> ordered(Object... pairs) {
        var out = new LinkedHashMap<String, V>();
        // The pairs alternate key then value; the casts are unchecked, so a value of the wrong
        // type only fails where it is later used as a style or sound.
        for (int i = 0; i < pairs.length; i += 2) {
            //noinspection unchecked
            out.put((String) pairs[i], (V) pairs[i + 1]);
        }
        // Unmodifiable, so the shared `DEFAULTS` maps cannot be changed through `style` or `play`
        // callers.
        return Collections.unmodifiableMap(out);
    }
}
