package dev.torrivan.w.essentials;

import dev.torrivan.w.api.SoundService;

import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.translation.Argument;

/**
 * The module's uniform confirmation/denial voice: a message plus the matching sound
 * cue, always through {@link net.kyori.adventure.audience.Audience#sendMessage(Component)}.
 */
record Feedback(SoundService sounds) {

    /** Confirmation: the message and the {@code success} cue. */
    void ok(Audience who, Component message) {
        send(who, message, "success");
    }

    /** Denial or failure: the message and the {@code error} cue. */
    void no(Audience who, Component message) {
        send(who, message, "error");
    }

    void send(Audience who, Component message, String cue) {
        who.sendMessage(message);
        // The sound cue plays after the message, to the same audience.
        sounds.play(who, cue);
    }

    /**
     * A separated list where every entry runs {@code command + entry} on click and
     * shows the {@code key + ".hover"} text on hover.
     */
    static Component clickList(List<String> names, String command, String key) {
        // command is joined to the name with nothing between them, so it must end with a space:
        // "/home " and "base" run "/home base".
        return Component.join(
            JoinConfiguration.separator(Component.translatable("w-essentials.list.separator").append(Component.space())),
            names.stream().map(n -> Component.translatable(key + ".entry", Argument.string("name", n))
                .clickEvent(ClickEvent.runCommand(command + n))
                .hoverEvent(HoverEvent.showText(Component.translatable(key + ".hover", Argument.string("name", n))))).toList()
        );
    }
}
