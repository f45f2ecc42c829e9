package dev.torrivan.w.doctor.libs.snakeyaml.scanner;

import dev.torrivan.w.doctor.libs.snakeyaml.tokens.Token;

/**
 * This interface represents an input stream of {@link Token Tokens}. It is the responsibility of
 * the scanner to concatenate series of characters and combine them into a {@link Token}.
 */
public interface Scanner {
  /**
   * Check whether the next token is one of the given types.
   *
   * @param choices
   *          token IDs
   * @return true if the next token is one of the given type
   */
  boolean checkToken(Token.ID... choices);

  /**
   * Convenience overload that wraps the single ID in a one-element array, so implementers only
   * need to write the varargs form.
   */
  default boolean checkToken(Token.ID choice) {
    return checkToken(new Token.ID[] { choice });
  }

  /**
   * Return the next token, but do not delete it from the stream.
   *
   * @return token
   */
  Token peekToken();

  /**
   * Return the next possible token and remove it from the stream.
   *
   * @return token
   */
  Token getToken();

  void resetDocumentIndex();
}
