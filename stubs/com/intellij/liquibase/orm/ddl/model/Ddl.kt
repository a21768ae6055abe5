// Stand-in for the changelog generator's table and foreign key model.
package com.intellij.liquibase.orm.ddl.model

import liquibase.structure.core.ForeignKeyConstraintType

class JTable(val name: String, schema: String?, catalog: String?)

class JForeignKey(val name: String, val pkTable: JTable, fkTable: JTable, deleteRule: ForeignKeyConstraintType) {
  val primaryKeyColumns = mutableListOf<String>()
  val foreignKeyColumns = mutableListOf<String>()
}
