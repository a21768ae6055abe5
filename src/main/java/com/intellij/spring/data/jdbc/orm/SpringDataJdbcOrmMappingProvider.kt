/*
 * Maps Spring Data JDBC entity classes to the table, schema and column names used for schema
 * generation. Names come from the relational mapping annotations, or else from snake-casing the
 * class or field name. A column list drops association fields and expands embedded values into
 * prefixed columns through recursive getEmbeddedAttributes. It then adds back-reference columns,
 * found by scanning every project class for associations that point at the entity and naming them
 * after that owner's table and id.
 */
package com.intellij.spring.data.jdbc.orm

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute.AssociationCardinality
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiMember
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcImplicitColumnOrmEntityAttribute
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntity
import com.intellij.spring.data.liquibase.SpringDataJdbcEmbeddedOrmEntityAttribute

open class SpringDataJdbcOrmMappingProvider {
  fun getTableName(entity: OrmEntity) = value(entity.classPsiPointer.element, "Table", "value")
    ?: value(entity.classPsiPointer.element, "Table", "name") ?: CamelCaseToUnderscoresNamingStrategy.toPhysicalName(entity.name)

  fun getSchemaName(entity: OrmEntity) = value(entity.classPsiPointer.element, "Table", "schema")

  fun getIdAttributes(project: Project, entity: OrmEntity) = entity.attributes.filter { it.isId }

  fun getColumnName(attribute: OrmEntityAttribute, entity: OrmEntity) = when (attribute) {
    is SpringDataJdbcEmbeddedOrmEntityAttribute -> attribute.columnName
    is SpringDataJdbcImplicitColumnOrmEntityAttribute -> attribute.name
    else -> value(attribute.psiMemberPointer?.element, "Column", "value") ?: CamelCaseToUnderscoresNamingStrategy.toPhysicalName(attribute.name)
  }

  /** Non-association fields, embedded ones as columns, then those that associations to the entity add. */
  fun getColumnAttributes(project: Project, entity: OrmEntity, dbType: DbType) =
    entity.attributes.filter { it.associationCardinality == null }
      .flatMap { if (it.isEmbedded) getEmbeddedAttributes(project, entity, it).values else listOf(it) } +
    project.classes.map(::SpringDataJdbcOrmEntity).flatMap { getBackReferences(project, it, entity) }

  /**
   * Keys are final column names with this attribute's prefix in front, so Book.shelf with prefix
   * shelf_ yields shelf_room and shelf_row_no. A type that resolves to no class gives an empty
   * map.
   */
  fun getEmbeddedAttributes(project: Project, entity: OrmEntity, attribute: OrmEntityAttribute): Map<String, SpringDataJdbcEmbeddedOrmEntityAttribute> {
    val prefix = value(attribute.psiMemberPointer?.element, "Embedded", "prefix").orEmpty()
    val embedded = SpringDataJdbcOrmEntity(attribute.typeFqn.toPsiClass(project) ?: return emptyMap())
    return embedded.attributes.flatMap {
      // Nested embedded values recurse, so their columns carry the inner prefix and then this one,
      // and their attributes are wrapped twice. If two attributes map to one column, associate
      // keeps the last.
      if (it.isEmbedded) getEmbeddedAttributes(project, embedded, it).toList() else listOf(getColumnName(it, embedded) to it)
    }.associate { (column, it) -> prefix + column to SpringDataJdbcEmbeddedOrmEntityAttribute(prefix + column, it) }
  }

  fun isInheritor(project: Project, fqn: Fqn, baseFqn: String) = fqn.toPsiClass(project)?.isInheritor(baseFqn) == true

  /**
   * Returns the columns that the owner's associations to the entity add to the entity's table. An
   * owner without an id attribute adds none.
   */
  private fun getBackReferences(project: Project, owner: OrmEntity, entity: OrmEntity): List<OrmEntityAttribute> {
    val table = getTableName(owner)
    val id = getIdAttributes(project, owner).firstOrNull() ?: return emptyList()
    return owner.attributes.filter {
      // A one-to-many matches by its element type and a one-to-one by its own type; fields without
      // a cardinality never match. Book.chapters (List<Chapter>) gives Chapter the column book
      // (Long, from Book.id) and book_key (Integer, since the field is a java.util.List).
      // Edition's embedded id gives Review edition_isbn and edition_number.
      it.associationCardinality?.let { c -> if (c == AssociationCardinality.ONE_TO_MANY) it.typeFqn.inner else it.typeFqn }?.externalFullName ==
        entity.classPsiPointer.element.type.name
    }.flatMap { association ->
      (if (id.isEmbedded) getEmbeddedAttributes(project, owner, id).map { (column, it) ->
        SpringDataJdbcEmbeddedOrmEntityAttribute("${table}_$column", it, owner)
      } else listOf(SpringDataJdbcImplicitColumnOrmEntityAttribute(table, id.typeFqn, association, owner))) +
      listOfNotNull(SpringDataJdbcImplicitColumnOrmEntityAttribute("${table}_key", Fqn("java.lang.Integer"), association, null)
                      .takeIf { association.typeFqn.externalFullName == "java.util.List" })
    }
  }

  private fun value(member: PsiMember?, annotation: String, name: String) = member
    ?.let { AnnotationUtil.findAnnotation(it, "org.springframework.data.relational.core.mapping.$annotation") }
    ?.let { AnnotationUtil.getDeclaredStringAttributeValue(it, name) }
}
