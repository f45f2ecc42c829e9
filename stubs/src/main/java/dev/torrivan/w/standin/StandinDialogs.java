// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * The dialog each player has open. Showing one prints it to the player: title, body, numbered
 * inputs with their values and numbered buttons. It stays open until a button closes it or
 * another dialog takes its place, so the host can fill its inputs and click its buttons.
 */
public final class StandinDialogs {
    private record Open(Dialog dialog, Map<String, String> values) {}

    private final StandinServer server;
    /** Player id to the open dialog and its input values by key. */
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();

    public StandinDialogs(StandinServer server) {
        this.server = server;
    }

    public void show(Player player, DialogLike like) {
        Dialog dialog = (Dialog) like;
        DialogBase base = dialog.base();
        Map<String, String> values = new HashMap<>();
        base.inputs().forEach(input -> values.put(input.key(), input.initial()));
        open.put(player.getUniqueId(), new Open(dialog, values));
        say(player, "== " + text(player, base.title()) + " ==");
        for (DialogBody body : base.body()) {
            say(player, text(player, body.contents()));
        }
        int n = 0;
        for (DialogInput input : base.inputs()) {
            String choices = input instanceof SingleOptionDialogInput single
                    ? " of " + single.entries().stream().map(SingleOptionDialogInput.OptionEntry::id).collect(Collectors.joining("|"))
                    : "";
            say(player, "input " + ++n + ": " + text(player, input.label()) + " [" + input.initial() + "]" + choices);
        }
        n = 0;
        for (ActionButton button : dialog.type().buttons()) {
            say(player, "button " + ++n + ": " + text(player, button.label()));
        }
    }

    /** Fills input n (from 1) of the open dialog: a text, cut to its maximum length, or an option's id. */
    public void input(Player player, int n, String text) {
        Open current = open.get(player.getUniqueId());
        List<DialogInput> inputs = current == null ? List.of() : current.dialog().base().inputs();
        if (n < 1 || n > inputs.size()) {
            say(player, "no input " + n);
            return;
        }
        DialogInput input = inputs.get(n - 1);
        if (input instanceof SingleOptionDialogInput single && single.entries().stream().noneMatch(e -> e.id().equals(text))) {
            say(player, "no option " + text);
            return;
        }
        current.values().put(input.key(), input instanceof TextDialogInput t && text.length() > t.maxLength()
                ? text.substring(0, t.maxLength()) : text);
    }

    /**
     * Clicks button n (from 1) on the main thread. The dialog closes first unless its after-action
     * is NONE; then a custom click gets the input values and the player, a static action runs its
     * command or opens its dialog, and a command template runs with $(key) filled in.
     */
    public void click(Player player, int n) {
        server.onMain(() -> {
            Open current = open.get(player.getUniqueId());
            List<ActionButton> buttons = current == null ? List.of() : current.dialog().type().buttons();
            if (n < 1 || n > buttons.size()) {
                say(player, "no button " + n);
                return null;
            }
            if (current.dialog().base().afterAction() == DialogBase.DialogAfterAction.CLOSE) {
                open.remove(player.getUniqueId(), current);
            }
            switch (buttons.get(n - 1).action()) {
                case DialogAction.CustomClickAction custom -> custom.callback().accept(current.values()::get, player);
                case DialogAction.StaticAction action -> run(player, action.value());
                case DialogAction.CommandTemplateAction template -> {
                    String line = template.template();
                    for (Map.Entry<String, String> value : current.values().entrySet()) {
                        line = line.replace("$(" + value.getKey() + ")", value.getValue());
                    }
                    command(player, line);
                }
                case null, default -> { }
            }
            return null;
        });
    }

    /** Player.closeDialog: the player has no dialog open any more. */
    public void close(Player player) {
        open.remove(player.getUniqueId());
    }

    private void run(Player player, ClickEvent click) {
        if (click.payload() instanceof ClickEvent.Payload.Dialog dialog) {
            player.showDialog(dialog.dialog());
        } else if (click.action() == ClickEvent.Action.RUN_COMMAND) {
            command(player, ((ClickEvent.Payload.Text) click.payload()).value());
        }
    }

    /** As a client sends a command: PlayerCommandPreprocessEvent first, then the line without its slash. */
    private void command(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        server.callEvent(event);
        if (!event.isCancelled()) {
            server.commands().dispatch(player, event.getMessage().substring(1));
        }
    }

    private String text(Player player, Component component) {
        return server.render(component, player.locale());
    }

    private void say(Player player, String text) {
        for (String line : text.split("\n")) {
            server.print("[" + player.getName() + "] " + line);
        }
    }
}
