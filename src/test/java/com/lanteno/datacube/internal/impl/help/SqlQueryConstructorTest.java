/*
 * Checks the exact SQL text SqlQueryConstructor builds for one page of ids, for a plain table and
 * for an embedded table joined to its parent.
 */
package com.lanteno.datacube.internal.impl.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SqlQueryConstructorTest {

    private final SqlQueryConstructor constructor = new SqlQueryConstructor();

    @Test
    void selectsTheSliceOfIds() {
        // Start 1 and end 3 pick ids 2 and 3 from [1, 2, 3, 4]. The key column is selected first,
        // and the string ends with a trailing space.
        assertEquals("SELECT \"samples\".id, \"samples\".name, \"samples\".kind FROM \"samples\" WHERE \"samples\".id in ( 2, 3 ) ",
                constructor.constructQuery("samples", List.of("name", "kind"), "id", List.of(1, 2, 3, 4), 1, 3));
    }

    @Test
    void joinsAnEmbeddedEntityToItsParents() {
        // Only the embedded columns are selected, the rows are ordered by the parent id, and two
        // spaces come before ORDER BY.
        assertEquals("SELECT \"addresses\".city, \"addresses\".since FROM \"addresses\" LEFT OUTER JOIN \"samples\""
                        + " ON \"samples\".id = \"addresses\".sample_id WHERE \"samples\".id in ( 1, 2 )  ORDER BY \"samples\".id",
                constructor.constructQueryForEmbeddableEntity("samples", "addresses", List.of("city", "since"),
                        "id", "id", "sample_id", List.of(1, 2, 3), 0, 2));
    }
}
