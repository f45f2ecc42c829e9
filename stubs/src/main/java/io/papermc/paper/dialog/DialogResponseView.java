// Stand-in for Paper's io.papermc.paper.dialog.DialogResponseView: only the members W calls.
package io.papermc.paper.dialog;

/** The inputs a player filled in when clicking; W's callbacks take it but read nothing from it. */
public interface DialogResponseView {

    /** The text typed, or the id of the option chosen, for the input with this key. */
    String getText(String key);
}
