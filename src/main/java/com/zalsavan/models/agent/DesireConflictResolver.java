package com.zalsavan.models.agent;

import java.util.List;
import java.util.Optional;

/**
 * Picks one desire from a set of desires in conflict.
 */
public interface DesireConflictResolver {

    /** Picks the first desire of the list; empty for an empty list. */
    DesireConflictResolver FIRST_WINS =
            conflicting -> conflicting == null || conflicting.isEmpty()
                    ? Optional.empty() : Optional.of(conflicting.get(0));

    /** The desire that takes precedence; empty when there is none to pick. */
    Optional<Desire> resolve(List<Desire> conflicting);
}
