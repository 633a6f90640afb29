/*
 * Tests AnnotationEntityHelper against the Sample fixture in three steps: deriving columns from
 * annotated fields, grouping fields into their tables, and reading and writing values with type
 * conversions. The columns() helper turns the derived columns into a map that two tests share. The
 * nested classes Unsupported and Clash are inputs the helper is expected to reject.
 */
package com.lanteno.datacube.internal.impl.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;
import com.lanteno.datacube.internal.impl.annotation.EmbeddableEntity;
import com.lanteno.datacube.internal.impl.annotation.EntityField;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.primitives.list.impl.ArrayDateObjectList;
import org.joda.primitives.list.impl.ArrayEnumObjectList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;

class AnnotationEntityHelperTest {

    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own helper.
     */
    private final AnnotationEntityHelper helper = new AnnotationEntityHelper();

    /**
     * Its only annotated field is an Object array with no primary flag, so column derivation and
     * primary-id lookup are both expected to fail on it.
     */
    static class Unsupported implements AnnotationEntity {
        @EntityField(table = "t", column = "c")
        private Object[] values;

        @Override
        public long getPrimaryId() { return 0; }
    }

    /**
     * The outer field and Inner share the field name "name" through the embedded field, which is
     * the collision checkFieldsForUniqueness is expected to report.
     */
    static class Clash implements AnnotationEntity {
        public static class Inner {
            private String name;
        }

        private String name;
        @EmbeddableEntity(table = "inner", idColumn = "id", primaryIdColumn = "id")
        private Inner inner;

        @Override
        public long getPrimaryId() { return 0; }
    }

    /**
     * Keys are the DataColumn names, and a later column with the same name would replace an
     * earlier one in the HashMap.
     */
    private Map<String, DataColumn> columns() {
        Map<String, DataColumn> columns = new HashMap<>();
        for (DataColumn column : helper.getColumnsFromEntityClass(Sample.class)) {
            columns.put(column.getName(), column);
        }
        return columns;
    }

    @Test
    void columnsFlattenEmbeddedFieldsAndFlagEnums() {
        Map<String, DataColumn> columns = columns();

        // The keys are field names rather than column names ("batchId", not "id"). The primary
        // field is absent, and the Address fields appear flattened beside the direct fields.
        assertEquals(Set.of("name", "batchId", "label", "kind", "state", "created", "updated", "city", "since", "zone"), columns.keySet());
        // The storage list follows the field's type: String gives an object list, a
        // TIMESTAMP-typed Long gives a long list, a Date gives a date list and an enum gives an
        // enum list.
        assertInstanceOf(ArrayObjectList.class, columns.get("name").getData());
        assertInstanceOf(ArrayLongList.class, columns.get("updated").getData());
        assertInstanceOf(ArrayDateObjectList.class, columns.get("created").getData());
        assertInstanceOf(ArrayEnumObjectList.class, columns.get("state").getData());
        assertTrue(columns.get("state").isEnumerable());
        assertEquals("state", columns.get("state").getEnumerableFieldName());
        assertFalse(columns.get("name").isEmbeddable());
        // An embedded enum is flagged both ways and records the embedded class and the name of the
        // owning field, which are needed to reach the value through the parent.
        DataColumn zone = columns.get("zone");
        assertTrue(zone.isEmbeddable() && zone.isEnumerable());
        assertEquals(Sample.Address.class, zone.getEmbeddableClass());
        assertEquals("address", zone.getEmbeddableFieldName());

        assertThrows(IllegalArgumentException.class, () -> helper.getColumnsFromEntityClass(Unsupported.class));
    }

    @Test
    void fieldNamesTablesAndTheirRules() {
        // Required fields are the primary field and the id = true field. Secondary id names
        // contain only the id field.
        assertEquals(Set.of("primaryId", "batchId"), Set.copyOf(helper.getRequiredFieldsNames(Sample.class)));
        assertEquals(List.of("batchId"), helper.getSecondaryIdColumnsNames(Sample.class));
        helper.checkFieldsForUniqueness(Sample.class);
        assertThrows(RuntimeException.class, () -> helper.checkFieldsForUniqueness(Clash.class));

        AnnotationEntityHelper.AnnotatedFieldInfo primary = helper.getPrimaryIdFieldInfo(Sample.class);
        // The triple is the table, the Java field name and the column name from the primary
        // annotation.
        assertEquals(List.of("samples", "primaryId", "id"), List.of(primary.getTable(), primary.getField(), primary.getColumn()));
        assertThrows(RuntimeException.class, () -> helper.getPrimaryIdFieldInfo(Unsupported.class));

        // Collectors.toMap throws on a duplicate key, so this step also checks that each table is
        // returned only once.
        Map<String, AnnotationEntityHelper.AnnotatedFieldsTable> tables = helper.getAnnotatedFieldsTables(Sample.class).stream()
                .collect(Collectors.toMap(table -> table.getTable(), table -> table));
        AnnotationEntityHelper.AnnotatedFieldsTable samples = tables.get("samples");
        assertTrue(samples.isPrimaryTable());
        assertEquals("primaryId", samples.getPrimaryField().getField());
        // The primary table's column names leave out its primary field, the batches fields and the
        // embedded fields.
        assertEquals(Set.of("name", "kind", "state", "created", "updated"), Set.copyOf(samples.getColumnsNames()));
        AnnotationEntityHelper.AnnotatedFieldsTable batches = tables.get("batches");
        assertFalse(batches.isPrimaryTable());
        // For a secondary table, the id = true field plays the role of the primary field.
        assertEquals("batchId", batches.getPrimaryField().getField());
        assertEquals(List.of("label"), batches.getColumnsNames());
        assertEquals("b", batches.getFields().get(0).getTableAlias());

        // Embedded tables are looked up relative to the primary table name passed in.
        List<AnnotationEntityHelper.EmbeddableFieldsTable> embedded = helper.getEmbeddableFieldsTables(Sample.class, "samples");
        assertEquals(1, embedded.size());
        AnnotationEntityHelper.EmbeddableFieldsTable addresses = embedded.get(0);
        // The annotation's primaryIdColumn becomes the primary key on the parent side, and its
        // idColumn becomes the key in the embedded table.
        assertEquals(List.of("addresses", "samples", "id", "sample_id", "address"), List.of(addresses.getTable(),
                addresses.getPrimaryTable(), addresses.getPrimaryKey(), addresses.getEmbeddablePrimaryKey(), addresses.getFieldName()));
        assertEquals(Set.of("city", "since", "zone"), Set.copyOf(addresses.getColumnsNames()));
    }

    @Test
    void valuesAreReadAndSetWithTheirConversions() {
        Map<String, DataColumn> columns = columns();
        Sample sample = new Sample();
        Sample.Address address = new Sample.Address();
        sample.setAddress(address);

        // For ordinal enums an int picks the constant by position: 1 is TREATED. The value -1
        // yields null and clears the field.
        assertEquals(Sample.Kind.TREATED, helper.setEntityValueByColumn(sample, 1, "kind"));
        assertEquals(Sample.Kind.TREATED, helper.getEntityValueByColumn(sample, columns.get("kind")));
        assertNull(helper.setEntityValueByColumn(sample, -1, "kind"));
        assertNull(sample.getKind());
        // With ordinal = false the value is matched by constant name, and an unknown name raises
        // IllegalStateException.
        assertEquals(Sample.State.OFF, helper.setEntityValueByColumn(sample, "OFF", "state"));
        assertThrows(IllegalStateException.class, () -> helper.setEntityValueByColumn(sample, "GONE", "state"));
        // A Timestamp of 1500 ms becomes a Date of 1500 for a default date field, while the
        // TIMESTAMP-typed field keeps 2500 as a Long.
        helper.setEntityValueByColumn(sample, new Timestamp(1500), "created");
        assertEquals(new Date(1500), sample.getCreated());
        helper.setEntityValueByColumn(sample, new Timestamp(2500), "updated");
        assertEquals(2500L, sample.getUpdated());
        helper.setEntityValueByColumn(sample, "s1", "name");
        assertEquals("s1", helper.getEntityValueByColumn(sample, columns.get("name")));

        // Embedded date fields accept a long of milliseconds, and -1L is treated like null.
        helper.setEmbeddableEntityValueByColumn(address, 3500L, "since");
        assertEquals(new Date(3500), address.getSince());
        assertNull(helper.setEmbeddableEntityValueByColumn(address, -1L, "since"));
        helper.setEmbeddableEntityValueByColumn(address, 0, "zone");
        helper.setEmbeddableEntityValueByColumn(address, "Oslo", "city");
        // Reads through the parent go via the column's embeddable field name, so ordinal 0 stored
        // in zone comes back as CONTROL.
        assertEquals("Oslo", helper.getEntityValueByColumn(sample, columns.get("city")));
        assertEquals(Sample.Kind.CONTROL, helper.getEntityValueByColumn(sample, columns.get("zone")));
        // A null embedded object makes its columns read as null.
        sample.setAddress(null);
        assertNull(helper.getEntityValueByColumn(sample, columns.get("city")));

        // Defaults differ by kind: -1 for an enum, -1L for a date, an empty string for a String
        // and 0L for a TIMESTAMP Long.
        assertEquals(-1, helper.getDefaultValueForEntityField(Sample.class, columns.get("state")));
        assertEquals(-1L, helper.getDefaultValueForEntityField(Sample.class, columns.get("since")));
        assertEquals("", helper.getDefaultValueForEntityField(Sample.class, columns.get("name")));
        assertEquals(0L, helper.getDefaultValueForEntityField(Sample.class, columns.get("updated")));
    }
}
