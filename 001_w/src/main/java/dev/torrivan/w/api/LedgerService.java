/*
 * Reads an account's transfer history asynchronously, as Transaction records holding both
 * accounts, the currency id, the amount, the actor and the cause.
 */
package dev.torrivan.w.api;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface LedgerService {
    record Transaction(
        long id,
        Instant at,
        EconomyService.Account from,
        EconomyService.Account to,
        String currency,
        long amount,
        JournalEvent.Actor actor,
        String cause) {}

    CompletableFuture<List<Transaction>> history(EconomyService.Account account, int limit);
}
