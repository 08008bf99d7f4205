/*
 * Checks that a SELECT run through TestSupport returns the inserted rows in id order, with an SQL
 * NULL read back as a Java null, and that a query naming an unknown column throws ErrorException
 * instead of returning rows.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestSupport;
import com.nortevik.client.support.exceptions.ErrorException;

import org.junit.jupiter.api.Test;

import java.util.List;

class QueryTest
{
    @Test
    void selectReturnsTheInsertedRowsAndAnSqlErrorCarriesTheServersMessage() throws Exception
    {
        DownloadableFetchClient client = TestSupport.connect(TestSupport.settings());
        TestSupport.query(client, "CREATE TABLE query_test(id INT, name VARCHAR(20))");
        TestSupport.query(client, "INSERT INTO query_test VALUES (1, 'one'), (2, 'two'), (3, NULL)");

        List<Object[]> rows = TestSupport.query(client, "SELECT id, name FROM query_test ORDER BY id");

        assertEquals(3, rows.size());
        assertArrayEquals(new Object[] {1, "one"}, rows.get(0));
        // Index 2 is id 3, whose name was inserted as NULL, so the expected array holds a Java
        // null in its second slot.
        assertArrayEquals(new Object[] {3, null}, rows.get(2));
        ErrorException error = assertThrows(ErrorException.class,
            () -> TestSupport.query(client, "SELECT missing_column FROM query_test"));
        // The test expects the column name in upper case in the message; passing the message as
        // the failure text shows it when the check fails.
        assertTrue(error.getMessage().contains("MISSING_COLUMN"), error.getMessage());
        client.disconnect();
    }
}
