// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: only the members W calls.
package net.milkbowl.vault.economy;

/** The outcome of one economy call, kept as given so that a caller can read it back. */
public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
