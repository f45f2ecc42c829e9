// Stand-in for Paper's io.papermc.paper.ban.BanListType: only the members W calls.
package io.papermc.paper.ban;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.BanList;

/** Names a ban list; T is the list's type, as Bukkit.getBanList returns it. */
public final class BanListType<T> {

    public static final BanListType<BanList<PlayerProfile>> PROFILE = new BanListType<>();

    private BanListType() {
    }
}
