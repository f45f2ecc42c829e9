/*
 * Finds the groups a player belongs to: a single group, a group picked by a selector string, or
 * every group as a list.
 */
package dev.torrivan.w.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface GroupService {
    Optional<Group> group(UUID player);

    Optional<Group> group(UUID player, String selector);

    List<Group> groupsOf(UUID player);

    record Group(UUID id, UUID owner, String name, Set<UUID> members) {
        public Group {
            if (id == null || owner == null || name == null) {
                throw new IllegalArgumentException("a group needs an id, an owner and a name");
            }
            // Copies members into an unmodifiable set, so later changes to the caller's set never
            // reach the group. A null members set fails here.
            members = Set.copyOf(members);
        }
    }
}
