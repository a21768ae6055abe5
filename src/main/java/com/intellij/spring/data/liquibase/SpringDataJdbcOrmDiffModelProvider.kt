/*
 * Supplies the Spring Data JDBC side of a Liquibase diff model: table naming, id generation,
 * nullability, uniqueness, foreign keys, unique constraints, sequences, column names and column
 * Java types. Foreign keys and unique constraints both start from getColumnAttributes and unwrap
 * embedded attributes to their deepest original attribute before classifying them. Type resolution
 * first applies any registered converter, then maps the result to a Datatype, recursing for arrays
 * and single-generic collections. Sequences and the id strategy both depend on a Sequence
 * annotation on the entity's id member.
 */
package com.intellij.spring.data.liquibase

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.model.dbtype.MysqlType
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.ArrayDatatype
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.IdGeneratedStrategy
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.reference.TemplateHelper
import com.intellij.liquibase.orm.DatatypeJavaType
import com.intellij.liquibase.orm.JavaType
import com.intellij.liquibase.orm.LiquibaseElementsNamesHelper
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.UnknownType
import com.intellij.liquibase.orm.ddl.model.JForeignKey
import com.intellij.liquibase.orm.ddl.model.JTable
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiMember
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmMappingProvider
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcImplicitColumnOrmEntityAttribute
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntity
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntityAttribute

import liquibase.structure.core.Catalog
import liquibase.structure.core.ForeignKeyConstraintType
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

internal class SpringDataJdbcOrmDiffModelProvider : SpringDataJdbcOrmMappingProvider(), OrmDiffModelProvider {

  override fun getNamingStrategy(project: Project, module: Module?): PhysicalNamingStrategy = CamelCaseToUnderscoresNamingStrategy

  /**
   * A non-id attribute gets NONE. An id gets SEQUENCE whenever the database lacks auto-increment,
   * whatever its annotations. Otherwise it gets SEQUENCE only if its member carries the Sequence
   * annotation, and IDENTITY if not.
   */
  override fun getIdGenerationStrategy(ormEntityAttribute: OrmEntityAttribute, isDbSupportAutoIncrement: Boolean): IdGeneratedStrategy =
    if (!ormEntityAttribute.isId) IdGeneratedStrategy.NONE
    else if (!isDbSupportAutoIncrement) IdGeneratedStrategy.SEQUENCE
    else {
      // If the member pointer no longer resolves, the annotation is null and the id falls back to
      // IDENTITY.
      val idAttributeElement = ormEntityAttribute.psiMemberPointer?.element as? PsiMember
      val annotation = idAttributeElement?.let {
        AnnotationUtil.findAnnotation(it, "org.springframework.data.relational.core.mapping.Sequence")
      }
      if (annotation != null) {
        IdGeneratedStrategy.SEQUENCE
      } else {
        IdGeneratedStrategy.IDENTITY
      }
    }

  override fun isUnique(ormAttribute: OrmEntityAttribute): Boolean {
    // Any attribute other than an implicit column fails the safe cast, so the comparison is
    // against null and the result is false.
    val springAttr = ormAttribute as? SpringDataJdbcImplicitColumnOrmEntityAttribute
    return springAttr?.owningAttribute?.associationCardinality == OrmEntityAttribute.AssociationCardinality.ONE_TO_ONE
  }

  override fun isNotNull(ormAttribute: OrmEntityAttribute): Boolean {
    // Order matters: ids and implicit reference columns are required before the association and
    // embedded checks can return false for them.
    if (ormAttribute.isId) return true
    val springAttr = ormAttribute as? SpringDataJdbcImplicitColumnOrmEntityAttribute
    if (springAttr?.referenceToEntity != null) return true
    if (ormAttribute.associationCardinality != null || ormAttribute.isEmbedded) return false

    val member = ormAttribute.psiMemberPointer?.element as? PsiMember ?: return false
    val templateHelper = TemplateHelper.getInstance(member)
    // A member is non-null only on an explicit false from isNullable; a missing helper or a null
    // answer leaves the column nullable.
    return templateHelper?.isNullable(member) == false
  }

  override fun getForeignKeys(context: LiquibaseGenerationContext, ormEntity: OrmEntity): List<JForeignKey> {
    // The cast throws for any entity that is not a SpringDataJdbcOrmEntity.
    val springEntity = ormEntity as SpringDataJdbcOrmEntity
    val fkTable = createJTableForEntity(ormEntity)
    // FK columns grouped by the entity they reference
    val targetEntitiesToAttributes = getColumnAttributes(context.project, ormEntity, context.mainDbType)
      .groupBy { attr ->
        val fkAttribute = if (attr is SpringDataJdbcEmbeddedOrmEntityAttribute) {
          // An embedded attribute that already knows its target entity is grouped under that
          // entity directly via the labeled return.
          attr.targetEntity?.let { return@groupBy it }
          attr.originalAttributeDeep
        } else {
          attr
        }
        // For an aggregate reference the first generic is the referenced entity, e.g.
        // AggregateReference<Customer, Long> groups under Customer; an unresolvable class produces
        // a null key.
        if (fkAttribute is SpringDataJdbcOrmEntityAttribute && fkAttribute.isAggregateReference) {
          val fullReferenceType = fkAttribute.typeFqn
          val referencedEntityType = fullReferenceType.generics.firstOrNull()
          referencedEntityType?.toPsiClass(ormEntity.classPsiPointer.project)?.let(::SpringDataJdbcOrmEntity)
        } else {
          (fkAttribute as? SpringDataJdbcImplicitColumnOrmEntityAttribute)?.referenceToEntity
        }
      }

    // The null-keyed group holds plain columns and unresolved references, so it yields no foreign
    // key; every other group becomes one constraint.
    return targetEntitiesToAttributes.entries.mapNotNull { (pkEntity, attributes) ->
      pkEntity ?: return@mapNotNull null
      // The non-null assertion assumes every grouped attribute has a column name and throws
      // otherwise.
      val fkColumnNames = attributes.map { getColumnName(it, ormEntity)!! }
      JForeignKey(
        LiquibaseElementsNamesHelper(context).foreignKeyConstraintName(fkTable.name, fkColumnNames),
        createJTableForEntity(pkEntity),
        fkTable,
        ForeignKeyConstraintType.importedKeyCascade
      ).also { fk ->
        val idAttribute = getIdAttributes(context.project, pkEntity).firstOrNull()
                          ?: throw IllegalArgumentException("Target entity ${pkEntity.name} must have id attribute")
        // Only the first id attribute of the target supplies the primary-key columns, and both
        // column lists keep attribute order.
        fk.primaryKeyColumns.addAll(getColumnNames(context.project, pkEntity, idAttribute))
        fk.foreignKeyColumns.addAll(fkColumnNames)
      }
    }
  }

  override fun getUniqueConstraints(context: LiquibaseGenerationContext, tableName: String, ormEntity: OrmEntity?, allEntities: List<OrmEntity>): List<Index> {
    // A null entity has no constraints; otherwise one single-column unique index is built per
    // one-to-one implicit column.
    ormEntity ?: return emptyList()
    val namesHelper = LiquibaseElementsNamesHelper(context)
    return getColumnAttributes(context.project, ormEntity, context.mainDbType).mapNotNull { attr ->
      val originalAttribute = (attr as? SpringDataJdbcEmbeddedOrmEntityAttribute)?.originalAttributeDeep ?: attr
      if (originalAttribute is SpringDataJdbcImplicitColumnOrmEntityAttribute && originalAttribute.owningAttribute.associationCardinality == OrmEntityAttribute.AssociationCardinality.ONE_TO_ONE) {
        // The column name is taken from the attribute as returned by getColumnAttributes, not from
        // its unwrapped original.
        getColumnName(attr, ormEntity)?.let { columnName ->
          val columnNames = linkedSetOf(columnName)
          Index(namesHelper.generateUniqueConstraintName(tableName, columnNames), columnNames, true, true)
        }
      } else {
        null
      }
    }
  }

  override fun getSequences(project: Project, entities: Collection<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence> {
    // MySQL receives no sequences at all.
    if (dbType is MysqlType) return emptyList()

    // Sequences are de-duplicated on schema name plus sequence name, so two entities sharing
    // "order_seq" in the same schema yield one sequence.
    return entities.mapNotNull { getSequence(it, schema) }.distinctBy { it.schema.name + "." + it.name }
  }

  override fun getColumnNames(project: Project, ormEntity: OrmEntity, ormEntityAttribute: OrmEntityAttribute): List<String> {
    if (ormEntityAttribute.isEmbedded) {
      // An embedded attribute expands to one column per key of its embedded-attribute map; the
      // explicit super call selects the interface's default for all other attributes.
      return getEmbeddedAttributes(project, ormEntity, ormEntityAttribute).keys.toList()
    }
    return super<OrmDiffModelProvider>.getColumnNames(project, ormEntity, ormEntityAttribute)
  }

  override fun getJavaType(context: LiquibaseGenerationContext, ormEntity: OrmEntity?, ormAttribute: OrmEntityAttribute): JavaType =
    if (ormAttribute is SpringDataJdbcEmbeddedOrmEntityAttribute) {
      // Embedded attributes are typed by their deepest original attribute.
      getJavaType(context, ormEntity, ormAttribute.originalAttributeDeep)
    } else {
      if (ormAttribute is SpringDataJdbcOrmEntityAttribute && ormAttribute.isAggregateReference) {
        val generics = ormAttribute.typeFqn.generics
        // An aggregate reference must have exactly two generics; the column takes the second, e.g.
        // AggregateReference<Customer, Long> maps to Long.
        if (generics.size != 2) throw IllegalArgumentException("Aggregate reference type for the attribute ${ormAttribute.name} has incorrect number of generic types")

        getJavaType(context, generics[1])
      } else {
        getJavaType(context, ormAttribute.typeFqn)
      }
    }


  private fun createJTableForEntity(ormEntity: OrmEntity): JTable =
    JTable(
      getTableName(ormEntity)
      ?: throw IllegalArgumentException("Cannot calculate table name for ${ormEntity.name}"),
      getSchemaName(ormEntity),
      null
    )

  private fun getJavaType(context: LiquibaseGenerationContext, typeFqn: Fqn): JavaType {
    // A converted type takes precedence over the declared one; if no Datatype matches, the result
    // is an UnknownType carrying that type's name.
    val savedType = SpringDataJdbcConverterUtil.getConvertedType(context.project, typeFqn) ?: typeFqn
    return getDatatype(context.project, savedType)?.let {
      DatatypeJavaType(it, calculateLength(it, context.mainDbType))
    } ?: UnknownType(savedType.getName(true))
  }

  /**
   * Tries in turn a strict basic type, an array of a basic type, a single-generic Collection of a
   * basic type, and an enum stored as String, returning null if none applies.
   */
  private fun getDatatype(project: Project, typeFqn: Fqn): Datatype? =
    BasicDatatype.getInstanceStrict(typeFqn.getName(true))
    ?: if (typeFqn.className.endsWith("[]")) {
      // For example int[] becomes an array datatype over int; a nested array fails because its
      // inner result is an array datatype, not a basic one.
      getDatatype(project, Fqn.ofFullName(typeFqn.externalFullName.removeSuffix("[]"))).let {
        if (it is BasicDatatype) {
          ArrayDatatype(typeFqn.getName(true), it)
        } else {
          null
        }
      }
    } else {
      null
    }
    ?: if (typeFqn.generics.size == 1) {
      getDatatype(project, typeFqn.inner).let {
        // A single-generic type that is not a Collection, or whose element is not basic, gives
        // null here and falls through to the enum check.
        if (it is BasicDatatype && isInheritor(project, typeFqn, "java.util.Collection")) {
          ArrayDatatype("${it.fqn}[]", it)
        } else {
          null
        }
      }
    } else {
      null
    }
    ?: typeFqn.toPsiClass(project)?.takeIf { it.isEnum }?.let {
      BasicDatatype.String
    }

  private fun calculateLength(datatype: Datatype, dbType: DbType): Int? {
    return when {
      // Only String gets a length: 255 for MySQL, MariaDB, DB2, Oracle and SQL Server, 32768 for
      // HSQL, and none elsewhere.
      datatype == BasicDatatype.String -> when (DbType.getMainType(dbType)) {
        DbType.MYSQL, DbType.MARIA, DbType.DB2, DbType.ORACLE, DbType.MSSQL -> 255
        DbType.HSQL -> 32768
        else -> null
      }
      else -> null
    }
  }

  private fun getSequence(entity: OrmEntity, schema: Schema?): Sequence? {
    // Returns null when the entity has no id, its member cannot be resolved, or it lacks the
    // Sequence annotation.
    val idAttribute = entity.attributes.find { it.isId } ?: return null
    val idAttributeElement = idAttribute.psiMemberPointer?.element as? PsiMember ?: return null
    val annotation = AnnotationUtil.findAnnotation(idAttributeElement, "org.springframework.data.relational.core.mapping.Sequence") ?: return null
    // The "value" attribute is checked before "sequence"; if neither yields a non-empty name, the
    // method throws.
    val sequenceName = AnnotationUtil.getDeclaredStringAttributeValue(annotation, "value")
                       ?: AnnotationUtil.getDeclaredStringAttributeValue(annotation, "sequence")
    if (sequenceName.isNullOrEmpty()) throw IllegalArgumentException("Sequence name of entity ${entity.name} must not be empty")

    val schemaName = AnnotationUtil.getDeclaredStringAttributeValue(annotation, "schema")
    val entitySchemaName = getSchemaName(entity)
    // The passed schema is reused when its name matches the annotation's schema ignoring case, or
    // when the annotation gives none and it matches the entity's schema; otherwise a new schema is
    // built from the annotation's name, or else the entity's.
    val sequenceSchema = if (schema != null && ((schema.name != null && schema.name.equals(schemaName, true)) || (schemaName == null && schema.name.equals(entitySchemaName, true)))) schema
    else if (schemaName != null) Schema(Catalog(), schemaName)
    else Schema(Catalog(), entitySchemaName)
    return Sequence().apply {
      setName(sequenceName)
      setSchema(sequenceSchema)
      // Start and increment are both fixed at 1.
      setStartValue(1.toBigInteger())
      setIncrementBy(1.toBigInteger())
    }
  }
}
