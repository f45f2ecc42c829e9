/*
 * Checks the arithmetic behind the death penalty and the bounds the rules config records enforce,
 * calling Deaths and the record constructors directly with no server running.
 */
package dev.torrivan.w.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.torrivan.w.api.EconomyService;

import org.junit.jupiter.api.Test;

/** The death penalty's arithmetic and the bounds the config records hold. */
class DeathCostAndBoundsTest {

    /**
     * The cap strings below are read against this currency; built with 2, it turns "12.345" into
     * 1235.
     */
    private static final EconomyService.Currency COINS = new EconomyService.Currency("coins", 2, "coin", "coins");

    @Test
    void theCostIsAShareOfTheBalanceRoundedDownAndCapped() {
        // 10% of 12345 is 1234.5. The expected 1234 shows the fraction is dropped, and the cost
        // comes in the same whole units as the balance.
        assertEquals(1234, Deaths.cost(12345, new RulesConfig.DeathPenalty(10, "0"), COINS));
        // A negative balance costs nothing rather than a negative amount.
        assertEquals(0, Deaths.cost(-200, new RulesConfig.DeathPenalty(10, "0"), COINS));
        // "12.345" at two places is 1234.5 hundredths, and the expected 1235 shows the half is
        // rounded up.
        assertEquals(1235, Deaths.max(new RulesConfig.DeathPenalty(10, "12.345"), COINS));
    }

    @Test
    void recordsRefuseAmountsAndHeartsOutOfBounds() {
        // A thousands separator and a negative sign both make the money amount invalid.
        assertThrows(IllegalArgumentException.class, () -> new RulesConfig.DeathPenalty(5, "1,000"));
        assertThrows(IllegalArgumentException.class, () -> new RulesConfig.DeathPenalty(5, "-5"));
        // These two Lifesteal records differ from a valid one only in their second and third
        // values, and both are refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new RulesConfig.Lifesteal(true, 25, 1, 20, 1, false,
                RulesConfig.EliminationMode.SPECTATOR, true));
        assertThrows(IllegalArgumentException.class, () -> new RulesConfig.Lifesteal(true, 3, 5, 20, 1, false,
                RulesConfig.EliminationMode.SPECTATOR, true));
    }
}
