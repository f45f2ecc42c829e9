// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.EconomyResponse: only the members W calls.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

/** The outcome of one economy call, kept as given so that a caller can read it back. */
public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
