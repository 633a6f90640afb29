/*
 * Uses reflection over annotated entity classes to describe them as columns and tables, and to
 * move values between entities and stored column data. getColumnsFromEntityClass flattens each
 * @EmbeddableEntity field's inner fields into columns tagged with the owning field's name and
 * class. Reads and writes then find getters and setters from the field name using get/set naming.
 * Writes pass through convertValueIfNeeded, which turns stored ordinals, names, timestamps and
 * epoch millis back into field types, and turns the -1 sentinels from getDefaultValueByType back
 * into null. Table metadata is built separately: @EntityField fields are grouped into
 * AnnotatedFieldsTable instances, and embeddable fields become EmbeddableFieldsTable instances
 * that carry the caller's primary table name.
 */
package com.lanteno.datacube.internal.impl.help;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;
import com.lanteno.datacube.internal.impl.annotation.DateFieldType;
import com.lanteno.datacube.internal.impl.annotation.EmbeddableEntity;
import com.lanteno.datacube.internal.impl.annotation.EmbeddableEntityField;
import com.lanteno.datacube.internal.impl.annotation.EntityDateField;
import com.lanteno.datacube.internal.impl.annotation.EntityEnum;
import com.lanteno.datacube.internal.impl.annotation.EntityField;
import com.lanteno.datacube.internal.util.PrimitiveLists;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayDateObjectList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayEnumObjectList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class AnnotationEntityHelper {

    private static final Logger LOGGER = Logger.getLogger(AnnotationEntityHelper.class);

    // Stored values that stand for a missing enum ordinal or date
    public static final int ENUM_VALUE_NULL_DEFAULT = -1;
    /**
     * The -1 sentinels are produced by getDefaultValueByType and checked by convertValueIfNeeded.
     * equals compares boxed types, so an enum sentinel matches only as an Integer and a date
     * sentinel only as a Long.
     */
    public static final long DATE_VALUE_NULL_DEFAULT = -1L;

    public List<String> getSecondaryIdColumnsNames(Class<?> clazz) {
        List<String> names = Lists.newArrayList();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (isSecondaryId(field)) {
                names.add(field.getName());
            }
        }
        return names;
    }

    /**
     * Rejects an entity whose flattened field names repeat, because columns are named by bare
     * field name and an embedded field would collide with a top-level one. For example, a
     * top-level field name plus an embeddable class that also declares name throws on the second.
     * The embeddable field's own name is not added, only its inner fields' names.
     */
    public <T extends AnnotationEntity> void checkFieldsForUniqueness(Class<T> clazz) {
        List<String> uniqueNames = Lists.newArrayList();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(EmbeddableEntity.class) != null) {
                for (Field embeddableField : field.getType().getDeclaredFields()) {
                    checkFieldForUniqueness(uniqueNames, embeddableField);
                }
            } else {
                checkFieldForUniqueness(uniqueNames, field);
            }
        }
    }

    /**
     * Throws on the first repeat. uniqueNames is mutated, so the caller's list carries the seen
     * names across calls.
     */
    private void checkFieldForUniqueness(List<String> uniqueNames, Field field) {
        if (!uniqueNames.contains(field.getName())) {
            uniqueNames.add(field.getName());
        } else {
            throw new RuntimeException("Field " + field.getName()
                + " isn't unique. Annotation Entity must contain only unique fields.");
        }
    }

    /**
     * For embedded columns the getter is looked up on the embeddable class, because the value
     * lives on the nested object, which returnValue reaches through the owner's getter first. For
     * enum columns returnValue resolves its own getter, so this one then appears only in error
     * messages.
     */
    public <T extends AnnotationEntity> Object getEntityValueByColumn(T entity, DataColumn dataColumn) {
        Method getter = getGetter(dataColumn.isEmbeddable() ? dataColumn.getEmbeddableClass() : entity.getClass(), dataColumn.getName());
        return returnValue(entity, getter, dataColumn);
    }

    /**
     * The setter is resolved before conversion, so a column with no matching declared field fails
     * here with a RuntimeException. The converted value, not the raw one, is returned to the
     * caller.
     */
    public <T extends AnnotationEntity> Object setEntityValueByColumn(T entity, Object value, String column) {
        Method setter = getSetter(entity.getClass(), column);
        Object convertedValue = convertValueIfNeeded(entity.getClass(), column, value);
        setValue(entity, setter, convertedValue);
        return convertedValue;
    }

    /**
     * Converts a stored value (enum ordinal or name, timestamp, epoch millis) into the type of the entity field.
     */
    private Object convertValueIfNeeded(Class entityClass, String column, Object value) {
        // Null passes through untouched, so it never reaches the enum or date casts below.
        if (value == null) {
            return null;
        }
        Object convertedValue;
        try {
            // Only fields declared directly on entityClass are found. A missing one goes to the
            // NoSuchFieldException handler at the end, which logs a warning and returns the raw
            // value.
            Field declaredField = entityClass.getDeclaredField(column);
            EntityField fieldAnnotation = declaredField.getAnnotation(EntityField.class);
            EmbeddableEntityField embeddableAnnotation = declaredField.getAnnotation(EmbeddableEntityField.class);
            EntityEnum enumAnnotation = declaredField.getAnnotation(EntityEnum.class);
            EntityDateField dateAnnotation = declaredField.getAnnotation(EntityDateField.class);
            if (enumAnnotation != null) {
                Class<?> enumType = declaredField.getType();
                // The enum sentinel from getDefaultValueByType maps back to null. equals matches
                // only a boxed Integer of -1.
                if (value.equals(ENUM_VALUE_NULL_DEFAULT)) {
                    convertedValue = null;
                } else if (fieldAnnotation != null || embeddableAnnotation != null) {
                    // Ordinal mode indexes the enum's constants: for enum Color {RED, GREEN}, the
                    // value 1 gives GREEN. A non-Integer value or an out-of-range index is
                    // rethrown as a RuntimeException with the cause kept.
                    if (enumAnnotation.ordinal()) {
                        try {
                            Integer enumOrdinal = (Integer)value;
                            convertedValue = enumType.getEnumConstants()[enumOrdinal];
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to obtain the actual enum value from the ordinal integer", e);
                        }
                    } else {
                        // Name mode compares each constant's toString with the value's toString
                        // and returns the first match directly, skipping the final return. With
                        // Color, the string GREEN gives GREEN. If nothing matches, an
                        // IllegalStateException is thrown.
                        Object[] originalEnumValues = enumType.getEnumConstants();
                        for (Object originalEnumValue : originalEnumValues) {
                            if (originalEnumValue.toString().equals(value.toString())) {
                                return originalEnumValue;
                            }
                        }
                        throw new IllegalStateException("Cannot find matching value for enum persisted as string. String value: " + value.toString() +
                                ". Target enum: " + enumType);
                    }
                } else {
                    // Enum fields with neither @EntityField nor @EmbeddableEntityField are always
                    // read as ordinals. A cast or index failure here is not wrapped and propagates
                    // unchanged.
                    Integer enumOrdinal = (Integer)value;
                    convertedValue = enumType.getEnumConstants()[enumOrdinal];
                }
            } else if (dateAnnotation != null) {
                try {
                    // On an @EntityField column the date arrives as a java.sql.Timestamp. DATE
                    // fields get a java.util.Date for the same instant, and other date types get
                    // its epoch millis as a long.
                    if (fieldAnnotation != null) {
                        Timestamp timestamp = (Timestamp)value;
                        if (dateAnnotation.type() == DateFieldType.DATE) {
                            convertedValue = new Date(timestamp.getTime());
                        } else {
                            convertedValue = timestamp.getTime();
                        }
                    } else {
                        // Otherwise the value must be a Long of epoch millis, and -1 becomes null.
                        // For a DATE field, 86400000 becomes a Date one day after the epoch.
                        Long longValue = (Long)value;
                        if (longValue.equals(DATE_VALUE_NULL_DEFAULT)) {
                            convertedValue = null;
                        } else {
                            if (dateAnnotation.type() == DateFieldType.DATE) {
                                convertedValue = new Date(longValue);
                            } else {
                                convertedValue = longValue;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any cast failure in either date branch, such as a Long reaching the
                    // Timestamp cast, is rethrown unchecked with the cause kept.
                    throw new RuntimeException(e);
                }
            } else {
                // Fields without enum or date annotations take the value as given. Method.invoke
                // in setValue throws IllegalArgumentException if its type does not fit the setter.
                convertedValue = value;
            }
        } catch (NoSuchFieldException e) {
            LOGGER.warn("Cannot find matching field for name " + column + " in the datacube annotation entity of class " + entityClass
                    + ". Skipping potentially required field value conversion");
            convertedValue = value;
        }
        return convertedValue;
    }

    /**
     * Same path as setEntityValueByColumn, but aimed at the nested object, so getSetter and
     * convertValueIfNeeded read the embeddable class's fields and annotations. The call binds to
     * the setValue overload for a plain type variable.
     */
    public <E> Object setEmbeddableEntityValueByColumn(E entity, Object value, String column) {
        Method setter = getSetter(entity.getClass(), column);
        Object convertedValue = convertValueIfNeeded(entity.getClass(), column, value);
        setValue(entity, setter, convertedValue);
        return convertedValue;
    }

    /**
     * Builds one DataColumn per storable field and skips the primary id. Each column's typed
     * backing list comes from the field type, and an unsupported type throws
     * IllegalArgumentException from getPrimitiveListByClass.
     */
    public List<DataColumn> getColumnsFromEntityClass(Class clazz) {
        List<DataColumn> list = new ArrayList<>();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!isPrimaryIdColumn(field)) {
                // Embeddable fields are flattened: every declared field of the nested class,
                // annotated or not, becomes a column named after its own field. Each column is
                // tagged with the nested class and the owning field name so returnValue can reach
                // it.
                if (field.getAnnotation(EmbeddableEntity.class) != null) {
                    for (Field embeddableField : field.getType().getDeclaredFields()) {
                        EntityEnum enumAnnotation = embeddableField.getAnnotation(EntityEnum.class);
                        DataColumn dataColumn;
                        if (enumAnnotation != null) {
                            dataColumn = createDataColumnForEnumField(embeddableField, enumAnnotation);
                        } else {
                            PrimitiveList primitiveList = getPrimitiveListByFieldType(embeddableField);
                            dataColumn = new DataColumn(embeddableField.getName(), primitiveList);
                        }
                        dataColumn.setEmbeddable(true);
                        dataColumn.setEmbeddableClass(field.getType());
                        dataColumn.setEmbeddableFieldName(field.getName());
                        list.add(dataColumn);
                    }
                } else {
                    // Top-level fields become columns directly, and unannotated ones are included
                    // as long as their type is supported.
                    EntityEnum enumAnnotation = field.getAnnotation(EntityEnum.class);
                    if (enumAnnotation != null) {
                        DataColumn dataColumn = createDataColumnForEnumField(field, enumAnnotation);
                        list.add(dataColumn);
                    } else {
                        PrimitiveList primitiveList = getPrimitiveListByFieldType(field);
                        DataColumn dataColumn = new DataColumn(field.getName(), primitiveList);
                        list.add(dataColumn);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Backs the column with an enum object list and records the enum class, field name and ordinal
     * flag. A non-enum field type throws IllegalArgumentException before any column is built.
     */
    private DataColumn createDataColumnForEnumField(Field field, EntityEnum enumAnnotation) {
        Class<?> type = field.getType();
        if (!type.isEnum()) {
            throw new IllegalArgumentException("Non-enum value passed. Actual value type is " + type);
        }
        PrimitiveList enumValueList = new ArrayEnumObjectList(type);
        DataColumn dataColumn = new DataColumn(field.getName(), enumValueList);
        dataColumn.setEnumerable(true);
        dataColumn.setEnumClass(type);
        dataColumn.setEnumerableFieldName(field.getName());
        dataColumn.setOrdinalEnum(enumAnnotation.ordinal());
        return dataColumn;
    }

    public List<String> getRequiredFieldsNames(Class clazz) {
        List<String> names = Lists.newArrayList();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            EmbeddableEntity embeddableEntity = field.getAnnotation(EmbeddableEntity.class);
            if (embeddableEntity != null) {
                List<String> embeddedFieldNames = getRequiredFieldsNames(field.getType());
                names.addAll(embeddedFieldNames);
            } else if (isRequired(field)) {
                names.add(field.getName());
            }
        }
        return names;
    }

    public AnnotatedFieldInfo getPrimaryIdFieldInfo(Class<? extends AnnotationEntity> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            EntityField annotation = field.getAnnotation(EntityField.class);
            if (annotation != null && annotation.primary()) {
                return new AnnotatedFieldInfo(
                    annotation.table(),
                    annotation.tableAlias(),
                    field.getName(),
                    annotation.column(),
                    annotation.id(),
                    annotation.primary()
                );
            }
        }
        throw new RuntimeException("Annotation entity doesn't have primary id field");
    }

    public List<AnnotatedFieldsTable> getAnnotatedFieldsTables(Class<? extends AnnotationEntity> clazz) {
        List<AnnotatedFieldInfo> fields = getAnnotatedFieldsInfo(clazz);
        Map<String, AnnotatedFieldsTable> map = Maps.newHashMap();
        for (AnnotatedFieldInfo fieldInfo : fields) {
            // Fields are grouped by table alias when one is given, otherwise by table name
            String keyToCheck = StringUtils.isEmpty(fieldInfo.getTableAlias()) ? fieldInfo.getTable() : fieldInfo.getTableAlias();
            AnnotatedFieldsTable table;
            if (!map.containsKey(keyToCheck)) {
                // The table is created with the real table name even when it is keyed by alias, so
                // two aliases of one table give two entries carrying the same table name.
                table = new AnnotatedFieldsTable(fieldInfo.table);
                map.put(keyToCheck, table);
            } else {
                table = map.get(keyToCheck);
            }
            // Id and primary-id fields are stored as primaryField rather than in fields. If a
            // group has more than one, the last one visited replaces the earlier ones.
            if (!fieldInfo.isId && !fieldInfo.isPrimaryId()) {
                table.fields.add(fieldInfo);
            } else {
                table.setPrimaryField(fieldInfo);
            }
            // Only a primary id, not a plain id, makes its group the primary table.
            if (fieldInfo.isPrimaryId()) {
                table.setPrimaryTable(true);
            }
        }
        List<AnnotatedFieldsTable> list = Lists.newArrayList();
        // The result follows HashMap key order, which is unspecified, so callers must not depend
        // on table order.
        for (String table : map.keySet()) {
            list.add(map.get(table));
        }
        return list;
    }

    public List<EmbeddableFieldsTable> getEmbeddableFieldsTables(Class<? extends AnnotationEntity> clazz, String primaryTable) {
        List<EmbeddableFieldsTable> imbeddedFieldsTables = Lists.newArrayList();
        List<EmbeddableFieldInfo> embeddableFields = getEmbeddableFieldsInfo(clazz, primaryTable);
        for (EmbeddableFieldInfo embeddableField : embeddableFields) {
            Field[] imbeddedFields = embeddableField.getClazz().getDeclaredFields();
            List<AnnotatedFieldInfo> annotatedFields = Lists.newArrayList();
            for (Field field : imbeddedFields) {
                EmbeddableEntityField annotation = field.getAnnotation(EmbeddableEntityField.class);
                if (annotation != null) {
                    // Embedded columns get an empty alias and are never ids, so the key columns
                    // come only from the embeddable annotation.
                    annotatedFields.add(
                        new AnnotatedFieldInfo(
                            embeddableField.getTable(),
                            "",
                            field.getName(),
                            annotation.column(),
                            false,
                            false
                        )
                    );
                }
            }
            imbeddedFieldsTables.add(new EmbeddableFieldsTable(
                embeddableField.getTable(),
                embeddableField.getPrimaryTable(),
                embeddableField.getPrimaryKey(),
                embeddableField.getEmbeddablePrimaryKey(),
                embeddableField.getField().getName(),
                embeddableField.getClazz(),
                annotatedFields
            ));
        }
        return imbeddedFieldsTables;
    }

    /**
     * For embedded columns the field is looked up on the nested class, then the placeholder is
     * derived from its declared type. A missing field prints the stack trace and throws a
     * RuntimeException.
     */
    public Object getDefaultValueForEntityField(Class<? extends AnnotationEntity> entityClass, DataColumn dataColumn) {
        String fieldName = dataColumn.getName();
        Class clazz = dataColumn.isEmbeddable() ? dataColumn.getEmbeddableClass() : entityClass;
        Field declaredField;
        try {
            declaredField = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new RuntimeException("Class " + entityClass.getName() + " doesn't have field with name " + fieldName);
        }
        return getDefaultValueByType(declaredField.getType());
    }

    /**
     * Enum and Date fields get the -1 sentinels, boxed as Integer and Long, which are the same
     * values convertValueIfNeeded checks for. Other types take the only element of a one-element
     * list from PrimitiveLists.prefilledListOfType, keyed by the type's name.
     */
    private Object getDefaultValueByType(Class type) {
        Object defaultValue;
        if (type.isEnum()) {
            defaultValue = ENUM_VALUE_NULL_DEFAULT;
        } else if (type.equals(Date.class)) {
            defaultValue = DATE_VALUE_NULL_DEFAULT;
        } else {
            PrimitiveList list = PrimitiveLists.prefilledListOfType(type.getName(), 1);
            defaultValue = list.get(0);
        }
        return defaultValue;
    }

    private List<AnnotatedFieldInfo> getAnnotatedFieldsInfo(Class<? extends AnnotationEntity> clazz) {
        List<AnnotatedFieldInfo> list = Lists.newArrayList();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            EntityField annotation = field.getAnnotation(EntityField.class);
            if (annotation != null) {
                validateAnnotation(annotation);
                list.add(
                    new AnnotatedFieldInfo(
                        annotation.table(),
                        annotation.tableAlias(),
                        field.getName(),
                        annotation.column(),
                        annotation.id(),
                        annotation.primary()
                    )
                );
            }
        }
        return list;
    }

    /**
     * primaryTable is copied unchanged onto every entry and is not read from the annotation.
     */
    private List<EmbeddableFieldInfo> getEmbeddableFieldsInfo(Class<? extends AnnotationEntity> clazz, String primaryTable) {
        List<EmbeddableFieldInfo> list = Lists.newArrayList();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            EmbeddableEntity annotation = field.getAnnotation(EmbeddableEntity.class);
            if (annotation != null) {
                validateEmbeddableAnnotation(annotation);
                list.add(
                    new EmbeddableFieldInfo(
                        annotation.table(),
                        primaryTable,
                        annotation.primaryIdColumn(),
                        annotation.idColumn(),
                        field.getType(),
                        field
                    )
                );
            }
        }
        return list;
    }

    private boolean isRequired(Field field) {
        EntityField annotation = field.getAnnotation(EntityField.class);
        EmbeddableEntityField embeddable = field.getAnnotation(EmbeddableEntityField.class);
        return embeddable == null
            && (annotation == null || annotation.id() || annotation.primary());
    }

    /**
     * A field that is both id and primary counts only as the primary id, not as a secondary one.
     */
    private boolean isSecondaryId(Field field) {
        EntityField annotation = field.getAnnotation(EntityField.class);
        return annotation != null && annotation.id() && !annotation.primary();
    }

    /**
     * Only table and column are checked. tableAlias may stay empty, in which case grouping falls
     * back to the table name.
     */
    private void validateAnnotation(EntityField annotation) {
        if (annotation.table().isEmpty()) {
            throw new RuntimeException("'table' in EntityField must not be empty");
        }
        if (annotation.column().isEmpty()) {
            throw new RuntimeException("'column' in EntityField must not be empty");
        }
    }

    /**
     * Only the table is required; the key column attributes are not checked.
     */
    private void validateEmbeddableAnnotation(EmbeddableEntity annotation) {
        if (annotation.table().isEmpty()) {
            throw new RuntimeException("'table' in EmbeddableEntity field must not be empty");
        }
    }

    /**
     * Builds the getter name by upper-casing the first letter, so total gives getTotal. Only the
     * get prefix is tried, so a boolean with only an isX accessor fails. getMethod sees public
     * methods, inherited ones included, and an empty name throws from substring.
     */
    private Method getGetter(Class clazz, String fieldName) {
        String getterName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        try {
            return clazz.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The field must be declared directly on clazz, not inherited. The setter must be public and
     * take exactly the field's declared type, so int amount needs setAmount(int), not
     * setAmount(Integer).
     */
    private Method getSetter(Class clazz, String fieldName) {
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new RuntimeException("Class " + clazz.getName() + " has no field with name " + fieldName);
        }
        String setterName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        try {
            return clazz.getMethod(setterName, field.getType());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException("Class " + clazz.getName() + " has no method with name " + setterName);
        }
    }

    /**
     * Used to leave the primary id out of the column list.
     */
    private boolean isPrimaryIdColumn(Field field) {
        EntityField annotation = field.getAnnotation(EntityField.class);
        return annotation != null && annotation.primary();
    }

    private PrimitiveList getPrimitiveListByFieldType(Field field) {
        Class<?> type = field.getType();
        return getPrimitiveListByClass(type);
    }

    /**
     * Boxed and primitive forms map to the same list. Types are matched with equals, so a subclass
     * such as java.sql.Timestamp is not taken as Date and throws.
     */
    private PrimitiveList getPrimitiveListByClass(Class<?> type) {
        if (type.equals(Float.class) || type.equals(float.class)) {
            return new ArrayFloatList();
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            return new ArrayDoubleList();
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return new ArrayBooleanList();
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return new ArrayIntList();
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            return new ArrayLongList();
        } else if (type.equals(String.class)) {
            return new ArrayObjectList();
        } else if (type.equals(Date.class)) {
            return new ArrayDateObjectList();
        } else {
            throw new IllegalArgumentException("The column type " + type.toString() + " is not supported");
        }
    }

    /**
     * Picks one of four read paths from the column flags. Embedded columns first call the owner's
     * getter named by the embeddable field name, and a null nested object yields null instead of
     * failing. Enum columns are read through the enumerable field name. Reflection failures are
     * wrapped with the getter name and entity class.
     */
    private <T extends AnnotationEntity, E> Object returnValue(T entity, Method getter, DataColumn dataColumn) {
        boolean embeddable = dataColumn.isEmbeddable();
        boolean enumerable = dataColumn.isEnumerable();
        Object returnValue;
        try {
            if (embeddable && enumerable) {
                Method embeddableEntityGetter = getGetter(entity.getClass(), dataColumn.getEmbeddableFieldName());
                E embeddableEntity = (E)embeddableEntityGetter.invoke(entity);
                if (embeddableEntity != null) {
                    returnValue = returnEnumValue(embeddableEntity, dataColumn);
                } else {
                    returnValue = null;
                }
            } else if (embeddable) {
                Method embeddableEntityGetter = getGetter(entity.getClass(), dataColumn.getEmbeddableFieldName());
                E embeddableEntity = (E)embeddableEntityGetter.invoke(entity);
                if (embeddableEntity != null) {
                    returnValue = getter.invoke(embeddableEntity);
                } else {
                    returnValue = null;
                }
            } else if (enumerable) {
                returnValue = returnEnumValue(entity, dataColumn);
            } else {
                returnValue = getter.invoke(entity);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Couldn't get value. Getter method: " + getter.getName() + ", entity class: " + entity.getClass().getName(),
                e);
        }
        return returnValue;
    }

    /**
     * Resolves the getter on the runtime class of whichever object holds the enum, either the
     * entity or its nested object.
     */
    private Object returnEnumValue(Object entity, DataColumn dataColumn) throws IllegalAccessException, InvocationTargetException {
        Method enumerableGetter = getGetter(entity.getClass(), dataColumn.getEnumerableFieldName());
        return enumerableGetter.invoke(entity);
    }

    /**
     * Chosen when the target is statically an AnnotationEntity. It also catches the
     * IllegalArgumentException from a type mismatch, and its message includes the value.
     */
    private <T extends AnnotationEntity> void setValue(T entity, Method setter, Object value) {
        try {
            setter.invoke(entity, value);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(
                "Couldn't set value. Setter method: " + setter.getName() + ", entity class: " + entity.getClass().getName() + ", value: " + value);
        }
    }

    /**
     * Chosen when the target's static type is a plain type variable, as in
     * setEmbeddableEntityValueByColumn. It does not catch IllegalArgumentException, so a type
     * mismatch propagates unchanged.
     */
    private <E> void setValue(E entity, Method setter, Object value) {
        try {
            setter.invoke(entity, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't set value. Setter method: " + setter.getName() + ", entity class: " + entity.getClass().getName());
        }
    }

    /**
     * Immutable description of one annotated field: its table, optional alias, Java field name,
     * column and the two key flags.
     */
    public static class AnnotatedFieldInfo {
        private final String table;
        private final String tableAlias;
        private final String field;
        private final String column;
        private final boolean isId;
        private final boolean isPrimaryId;

        public AnnotatedFieldInfo(String table, String tableAlias, String field, String column, boolean isId, boolean isPrimaryId) {
            this.table = table;
            this.tableAlias = tableAlias;
            this.field = field;
            this.column = column;
            this.isId = isId;
            this.isPrimaryId = isPrimaryId;
        }

        public String getTable() {
            return table;
        }

        public String getTableAlias() {
            return tableAlias;
        }

        public String getField() {
            return field;
        }

        public String getColumn() {
            return column;
        }

        public boolean isId() {
            return isId;
        }

        public boolean isPrimaryId() {
            return isPrimaryId;
        }

        @Override
        public String toString() {
            return "AnnotatedFieldInfo{" +
                "table='" + table + '\'' +
                ", tableAlias='" + tableAlias + '\'' +
                ", field='" + field + '\'' +
                ", column='" + column + '\'' +
                ", isId=" + isId +
                ", isPrimaryId=" + isPrimaryId +
                '}';
        }
    }

    /**
     * Immutable link between an embeddable field and its table. It holds the annotation's key
     * columns, the caller's primary table and the field's declared type.
     */
    public static class EmbeddableFieldInfo {
        private final String table;
        private final String primaryTable;
        private final String primaryKey;
        private final String embeddablePrimaryKey;
        private final Class clazz;
        private final Field field;

        public EmbeddableFieldInfo(String table, String primaryTable, String primaryKey, String embeddablePrimaryKey, Class clazz, Field field) {
            this.table = table;
            this.primaryTable = primaryTable;
            this.primaryKey = primaryKey;
            this.embeddablePrimaryKey = embeddablePrimaryKey;
            this.clazz = clazz;
            this.field = field;
        }

        public String getTable() {
            return table;
        }

        public String getPrimaryTable() {
            return primaryTable;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getEmbeddablePrimaryKey() {
            return embeddablePrimaryKey;
        }

        public Class getClazz() {
            return clazz;
        }

        public Field getField() {
            return field;
        }
    }

    /**
     * Mutable accumulator filled by getAnnotatedFieldsTables. fields holds only non-key columns,
     * while the key sits in primaryField, which stays null if the group had no id field.
     */
    public static class AnnotatedFieldsTable {
        private final String table;
        private List<AnnotatedFieldInfo> fields = Lists.newArrayList();
        private AnnotatedFieldInfo primaryField;
        private boolean isPrimaryTable;

        public AnnotatedFieldsTable(String table) {
            this.table = table;
        }

        public String getTable() {
            return table;
        }

        /**
         * Returns the live list, so changes made by a caller alter this table.
         */
        public List<AnnotatedFieldInfo> getFields() {
            return fields;
        }

        public AnnotatedFieldInfo getPrimaryField() {
            return primaryField;
        }

        public void setPrimaryField(AnnotatedFieldInfo primaryField) {
            this.primaryField = primaryField;
        }

        public boolean isPrimaryTable() {
            return isPrimaryTable;
        }

        public void setPrimaryTable(boolean isPrimaryTable) {
            this.isPrimaryTable = isPrimaryTable;
        }

        /**
         * Lists non-key columns in insertion order; the primary field's column is not included.
         */
        public List<String> getColumnsNames() {
            List<String> list = Lists.newArrayList();
            for (AnnotatedFieldInfo field : fields) {
                list.add(field.getColumn());
            }
            return list;
        }

        @Override
        public String toString() {
            return "AnnotatedFieldsTable{" +
                "table='" + table + '\'' +
                ", fields=" + fields +
                ", primaryField=" + primaryField +
                ", isPrimaryTable=" + isPrimaryTable +
                '}';
        }
    }

    /**
     * Table description for one embeddable field, as returned by getEmbeddableFieldsTables.
     */
    public static class EmbeddableFieldsTable {
        private final String table;
        private final String primaryTable;
        private final String primaryKey;
        private final String embeddablePrimaryKey;
        private final String fieldName;
        private final Class clazz;
        private List<AnnotatedFieldInfo> fields = Lists.newArrayList();

        public EmbeddableFieldsTable(String table, String primaryTable, String primaryKey, String embeddablePrimaryKey,
                                     String fieldName, Class clazz, List<AnnotatedFieldInfo> fields) {
            this.table = table;
            this.primaryTable = primaryTable;
            this.primaryKey = primaryKey;
            this.embeddablePrimaryKey = embeddablePrimaryKey;
            this.fieldName = fieldName;
            this.clazz = clazz;
            // Keeps the given list itself and replaces the initial empty one.
            this.fields = fields;
        }

        public String getTable() {
            return table;
        }

        public String getPrimaryTable() {
            return primaryTable;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getEmbeddablePrimaryKey() {
            return embeddablePrimaryKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Class getClazz() {
            return clazz;
        }

        public List<AnnotatedFieldInfo> getFields() {
            return fields;
        }

        /**
         * Columns are returned in list order, which for tables from getEmbeddableFieldsTables
         * follows the order getDeclaredFields gave.
         */
        public List<String> getColumnsNames() {
            List<String> list = Lists.newArrayList();
            for (AnnotatedFieldInfo field : fields) {
                list.add(field.getColumn());
            }
            return list;
        }
    }

}
