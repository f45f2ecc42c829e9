// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.MultiEconomyResponse: only the members W calls.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault2.economy.EconomyResponse.ResponseType;

/** The outcome of a transfer, with the resulting balance of each account it touched. */
public class MultiEconomyResponse {

    public final BigDecimal amount;
    public final ResponseType type;
    public final String errorMessage;
    public final Map<UUID, BigDecimal> balances = new LinkedHashMap<>();

    public MultiEconomyResponse(BigDecimal amount, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public void addBalance(UUID account, BigDecimal balance) {
        balances.put(account, balance);
    }
}
