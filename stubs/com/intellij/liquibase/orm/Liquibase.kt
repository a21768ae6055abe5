// Stand-in for the changelog generator's column types, context and names.
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.openapi.project.Project

interface JavaType

data class DatatypeJavaType(val datatype: Datatype, val length: Int?) : JavaType

data class UnknownType(val name: String) : JavaType

class LiquibaseGenerationContext(val project: Project, val mainDbType: DbType)

class LiquibaseElementsNamesHelper(context: LiquibaseGenerationContext) {
  fun foreignKeyConstraintName(table: String, columns: Collection<String>) = "fk_${table}_on_${columns.joinToString("_")}"

  fun generateUniqueConstraintName(table: String, columns: Collection<String>) = "uc_${table}_${columns.joinToString("_")}"
}
