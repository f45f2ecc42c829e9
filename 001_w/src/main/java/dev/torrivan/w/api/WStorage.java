/*
 * Runs database work asynchronously. migrate applies an owner's statements, while read and write
 * hand SqlWork a JDBC connection and complete with its result.
 */
package dev.torrivan.w.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface WStorage {

    CompletableFuture<Integer> migrate(String owner, List<String> statements);

    <T> CompletableFuture<T> read(SqlWork<T> work);

    <T> CompletableFuture<T> write(SqlWork<T> work);

    @FunctionalInterface interface SqlWork<T> { T run(Connection connection) throws SQLException; }
}
