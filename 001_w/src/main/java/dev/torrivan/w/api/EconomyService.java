/*
 * Declares the economy contract: currencies, balances and transfers between accounts, with amounts
 * held as long counts of minor units. Currency checks its fields when built and converts between
 * minor units and text. format scales and groups digits, while parse accepts only plain decimal
 * text that fits the currency's precision. Account ids must be player:<uuid> or system:<name>.
 * transfer reports its outcome as a Result whose Status tells success apart from each kind of
 * refusal.
 */
package dev.torrivan.w.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public interface EconomyService {
    Currency currency();

    List<Currency> currencies();

    Optional<Currency> currency(String currencyId);

    long balance(Account account, Currency currency);

    Result transfer(Account from, Account to, Currency currency, long amount, JournalEvent.Actor actor, String cause);

    CompletableFuture<Void> flush();

    record Currency(String id, int decimals, String singular, String plural, String pattern, String thousands) {
        /**
         * Allows up to 19 integer digits and up to 4 fraction digits, with no sign. Four is the
         * largest allowed decimals, and values above Long.MAX_VALUE are left for longValueExact to
         * reject.
         */
        private static final Pattern AMOUNT = Pattern.compile("\\d{1,19}(\\.\\d{1,4})?");

        public Currency(String id, int decimals, String singular, String plural) {
            this(id, decimals, singular, plural, "{amount} {name}");
        }

        public Currency(String id, int decimals, String singular, String plural, String pattern) {
            this(id, decimals, singular, plural, pattern, ",");
        }

        public Currency {
            if (id == null || !id.matches("[a-z0-9_-]{1,32}")) {
                throw new IllegalArgumentException("currency id \"" + id + "\" must be lowercase letters, digits, _ or -");
            }
            if (decimals < 0 || decimals > 4) {
                throw new IllegalArgumentException("currency " + id + " decimals must be 0 to 4, got " + decimals);
            }
            if (pattern == null || !pattern.contains("{amount}")) {
                throw new IllegalArgumentException(
                    "currency " + id + " pattern must contain {amount}, got \"" + pattern + "\"");
            }
            if (thousands == null
                || thousands.length() > 1
                || (thousands.length() == 1 && Character.isDigit(thousands.charAt(0)))) {
                throw new IllegalArgumentException(
                    "currency " + id + " thousands must be one character like , or nothing, got \""
                        + thousands + "\"");
            }
        }

        /**
         * With decimals 2, minor 12345 becomes 123.45 before it is formatted.
         */
        public String format(long minor) {
            return format(BigDecimal.valueOf(minor, decimals));
        }

        public String format(BigDecimal amount) {
            var scaled = amount.setScale(decimals, RoundingMode.HALF_UP);
            var number = grouped(scaled.toPlainString());
            // compareTo ignores scale, so 1.00 takes the singular name. Zero, negatives and every
            // other amount take the plural.
            var name = scaled.compareTo(BigDecimal.ONE) == 0 ? singular : plural;
            return pattern.replace("{amount}", number).replace("{name}", name);
        }

        private String grouped(String plain) {
            var negative = plain.startsWith("-");
            var dot = plain.indexOf('.');
            var intSection = dot < 0 ? plain : plain.substring(0, dot);
            var sb = new StringBuilder(intSection);
            // Inserts the separator every three digits counting from the right. It stops before
            // index 0, or before index 1 when a minus sign leads, so no separator follows the
            // sign. For example, -1234567 becomes -1,234,567, and an empty separator changes
            // nothing.
            for (int i = sb.length() - 3; i > (negative ? 1 : 0); i -= 3) {
                sb.insert(i, thousands);
            }
            if (dot >= 0) {
                // When groups are separated by a dot, the fraction uses a comma so the two cannot
                // be confused.
                var fractionSeparator = thousands.equals(".") ? ',' : '.';
                sb.append(fractionSeparator).append(plain, dot + 1, plain.length());
            }
            return sb.toString();
        }

        public OptionalLong parse(String text) {
            if (text == null || !AMOUNT.matcher(text).matches()) return OptionalLong.empty();
            var parsed = new BigDecimal(text);
            // Extra fraction digits are rejected, not rounded. With decimals 2, 1.5 gives 150 but
            // 1.505 gives empty.
            if (parsed.scale() > decimals) return OptionalLong.empty();
            try {
                // A value past the long range throws ArithmeticException, which is returned as
                // empty.
                return OptionalLong.of(parsed.movePointRight(decimals).longValueExact());
            } catch (ArithmeticException unused) {
                return OptionalLong.empty();
            }
        }
    }

    record Account(String id) {
        private static final Pattern SYSTEM = Pattern.compile("[a-z0-9_-]{1,32}");

        public static final Account WORLD = system("world");

        public Account {
            // Both prefixes are seven characters long, and substring(7) strips them. A player id
            // must also parse as a UUID.
            boolean playerId = id != null && id.startsWith("player:") && parse(id.substring(7)) != null;
            boolean systemId = id != null && id.startsWith("system:") && SYSTEM.matcher(id.substring(7)).matches();
            if (!playerId && !systemId) {
                throw new IllegalArgumentException(
                    "account \"" + id + "\" must be player:<uuid> or system:<name> with lowercase letters, digits, _ or -");
            }
        }

        public static Account player(UUID uuid) {
            return new Account("player:" + uuid);
        }

        public static Account system(String name) {
            return new Account("system:" + name);
        }

        /**
         * Returns null for system accounts.
         */
        public UUID player() {
            return id.startsWith("player:") ? UUID.fromString(id.substring(7)) : null;
        }

        /**
         * Turns a malformed UUID into null so the constructor can report it with its own message.
         */
        private static UUID parse(String text) {
            try {
                return UUID.fromString(text);
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        }
    }

    record Result(Status status, long id, long fromBalance, long toBalance) {}

    enum Status { OK, INSUFFICIENT_FUNDS, TOO_LARGE }
}
