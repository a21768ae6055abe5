package com.intellij.spring.data.liquibase

import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute

/** A column of an embedded value, or of a back reference to an embedded id. */
class SpringDataJdbcEmbeddedOrmEntityAttribute(
  val columnName: String,
  val originalAttribute: OrmEntityAttribute,
  val targetEntity: OrmEntity? = null
) : OrmEntityAttribute by originalAttribute {
  /**
   * A back-reference column wraps an embedded id column, which in turn wraps the field's
   * attribute.
   */
  val originalAttributeDeep: OrmEntityAttribute
    get() = (originalAttribute as? SpringDataJdbcEmbeddedOrmEntityAttribute)?.originalAttributeDeep ?: originalAttribute
}
