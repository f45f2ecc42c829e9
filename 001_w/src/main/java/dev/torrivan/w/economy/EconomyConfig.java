/*
 * Holds the economy settings, checked in compact constructors so a bad value fails construction
 * with IllegalArgumentException. The starting balance is checked by parsing it with a currency
 * built from the same settings. coins() turns the settings into an EconomyService.Currency under
 * the Ledger's COINS id.
 */
package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Range;

public record EconomyConfig(
  @Doc("Money a player gets when they join and W Economy has never moved money for them,\n"
      + "such as a new player. Write it like 100 or 12.50; 0 gives nothing.")
  String startingBalance,
  @Doc("How money is named and written everywhere: commands, messages and plugins that use Vault.")
  CurrencySettings currency
) {
  /**
   * A zero start with two-decimal coins written "{amount} {name}", which passes both constructors'
   * checks.
   */
  public static final EconomyConfig DEFAULTS = new EconomyConfig("0",
    new CurrencySettings("coin", "coins", "{amount} {name}", ",", 2));

  public record CurrencySettings(
      @Doc("The name for exactly 1, such as coin or dollar.") String name,
      @Doc("The name for any other amount, such as coins or dollars.") String plural,
      @Doc("How an amount is written. {amount} is the number and {name} is the name or plural,\n"
        + "so \"{amount} {name}\" gives 12.50 coins and \"${amount}\" gives $12.50.") String format,
      @Doc("The character between thousands: \",\" writes 1,250.00 coins, \".\" writes 1.250,00 coins\n"
        + "with a decimal comma, and \"\" writes 1250.00 coins.") String thousands,
      @Doc("Decimal places, 0 to 4: 2 writes 12.50 coins, 0 allows whole coins only.\n"
        + "Pick it before money moves. Balances are stored in these units, so once W Economy\n"
        + "has moved money it keeps the decimals it started with.") @Range(min = 0.0, max = 4.0)
      int decimals
  ) {
    public CurrencySettings {
      // Blank names fail; empty or whitespace-only both count.
      if (name.isBlank() || plural.isBlank()) {
        throw new IllegalArgumentException("currency name and plural can't be empty");
      }
      if (!format.contains("{amount}")) {
        throw new IllegalArgumentException("currency format must contain {amount}, got \"" + format + "\"");
      }
      // Allows an empty string or one character that isn't a digit, so "," passes and "7" or ",,"
      // fail.
      if (thousands.length() > 1 || (thousands.length() == 1 && Character.isDigit(thousands.charAt(0)))) {
        throw new IllegalArgumentException(
          "currency thousands must be one character like , or \"\", got \"" + thousands + "\"");
      }
    }
  }

  public EconomyConfig {
    // Depends on the currency validated just before, so "12.50" passes with 2 decimals but not
    // where the currency can't parse it.
    if (coins(currency).parse(startingBalance).isEmpty()) {
      throw new IllegalArgumentException("starting-balance must be an amount like 100 or 12.50 "
        + "with at most " + currency.decimals() + " decimals, got \"" + startingBalance + "\"");
    }
  }

  EconomyService.Currency coins() {
    return coins(currency);
  }

  /**
   * Builds a new Currency on each call, always under the COINS id whatever the names say.
   */
  private static EconomyService.Currency coins(CurrencySettings c) {
    return new EconomyService.Currency(Ledger.COINS.id(), c.decimals(), c.name(), c.plural(),
      c.format(), c.thousands());
  }
}
