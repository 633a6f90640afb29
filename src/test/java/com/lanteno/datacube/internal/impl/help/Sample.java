/*
 * Entity fixture that covers each annotation form the helper reads. These are a primary field, a
 * secondary table with an alias and an id field, enums stored by ordinal and by name, two date
 * storage types, and an embedded Address kept in its own table. The tests build it through its
 * setters and check conversions through its getters. The primary id has no setter and is reached
 * only through the helper.
 */
package com.lanteno.datacube.internal.impl.help;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;
import com.lanteno.datacube.internal.impl.annotation.DateFieldType;
import com.lanteno.datacube.internal.impl.annotation.EmbeddableEntity;
import com.lanteno.datacube.internal.impl.annotation.EmbeddableEntityField;
import com.lanteno.datacube.internal.impl.annotation.EntityDateField;
import com.lanteno.datacube.internal.impl.annotation.EntityEnum;
import com.lanteno.datacube.internal.impl.annotation.EntityField;

import java.util.Date;

/**
 * An annotated entity as a caller of the library writes one.
 */
public class Sample implements AnnotationEntity {

    /**
     * Declaration order fixes the ordinals used in the tests (CONTROL is 0, TREATED is 1), and
     * Address.zone reuses this enum.
     */
    public enum Kind { CONTROL, TREATED }

    public enum State { ON, OFF }

    /**
     * Its annotated fields have no table of their own in the annotation and are flattened into
     * Sample's columns through the address field.
     */
    public static class Address {
        @EmbeddableEntityField(column = "city")
        private String city;
        @EmbeddableEntityField(column = "since")
        @EntityDateField
        private Date since;
        @EmbeddableEntityField(column = "zone")
        @EntityEnum
        private Kind zone;

        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public Date getSince() { return since; }
        public void setSince(Date since) { this.since = since; }
        public Kind getZone() { return zone; }
        public void setZone(Kind zone) { this.zone = zone; }
    }

    /**
     * The single primary = true field, so samples is the primary table and this field is left out
     * of its column list.
     */
    @EntityField(table = "samples", column = "id", primary = true)
    private long primaryId;
    @EntityField(table = "samples", column = "name")
    private String name;
    /**
     * Marked id = true, this field is the key of the batches table and is listed among the
     * required fields.
     */
    @EntityField(table = "batches", tableAlias = "b", column = "id", id = true)
    private Long batchId;
    @EntityField(table = "batches", tableAlias = "b", column = "label")
    private String label;
    @EntityField(table = "samples", column = "kind")
    @EntityEnum
    private Kind kind;
    /**
     * ordinal = false makes values map by constant name ("ON", "OFF") instead of by position.
     */
    @EntityField(table = "samples", column = "state")
    @EntityEnum(ordinal = false)
    private State state;
    @EntityField(table = "samples", column = "created")
    @EntityDateField
    private Date created;
    /**
     * TIMESTAMP type keeps the time as Long milliseconds instead of converting it to a Date.
     */
    @EntityField(table = "samples", column = "updated")
    @EntityDateField(type = DateFieldType.TIMESTAMP)
    private Long updated;
    /**
     * The addresses rows point back with sample_id to this entity's id column in samples.
     */
    @EmbeddableEntity(table = "addresses", idColumn = "sample_id", primaryIdColumn = "id")
    private Address address;

    @Override
    public long getPrimaryId() { return primaryId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getBatchId() { return batchId; }
    public String getLabel() { return label; }
    public Kind getKind() { return kind; }
    public void setKind(Kind kind) { this.kind = kind; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public Long getUpdated() { return updated; }
    public void setUpdated(Long updated) { this.updated = updated; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
}
