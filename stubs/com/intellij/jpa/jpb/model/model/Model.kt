// Stand-in for the ORM model's types and indexes.
package com.intellij.jpa.jpb.model.model

interface Datatype

object Datatypes {
  enum class BasicDatatype(val fqn: String, private val primitive: String? = null) : Datatype {
    String("java.lang.String"), Integer("java.lang.Integer", "int"), Long("java.lang.Long", "long"),
    Boolean("java.lang.Boolean", "boolean"), BigDecimal("java.math.BigDecimal"), LocalDate("java.time.LocalDate"),
    LocalDateTime("java.time.LocalDateTime"), UUID("java.util.UUID");

    companion object {
      fun getInstanceStrict(fqn: String) = entries.find { it.fqn == fqn || it.primitive == fqn }
    }
  }
}

data class ArrayDatatype(val name: String, val elementType: Datatypes.BasicDatatype) : Datatype

enum class IdGeneratedStrategy { NONE, IDENTITY, SEQUENCE }

class Index(val name: String, val columnNames: Set<String>, isUnique: Boolean, isConstraint: Boolean)
