/*
 * Command-line demo that prints the generated schema model. The first argument names a database
 * type, and the remaining arguments are class names loaded as the project. For each entity it
 * prints the table, its columns with type, constraints and id strategy, its foreign keys and its
 * unique constraints, then all sequences and the naming strategy.
 */
package com.intellij.spring.data.liquibase

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.openapi.project.Project
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntity

fun main(args: Array<String>) = with(SpringDataJdbcOrmDiffModelProvider()) {
  // A known name such as MySQL or Oracle picks the shared constant. Any other name, such as H2,
  // becomes a new DbType that is its own main type.
  val dbType = DbType.run { listOf(MYSQL, MARIA, DB2, ORACLE, MSSQL, HSQL) }.find { it.name == args[0] } ?: DbType(args[0])
  val project = Project(*args.drop(1).map { Class.forName(it) }.toTypedArray())
  val context = LiquibaseGenerationContext(project, dbType)
  // Only classes with @Table or an id field become entities. Other loaded classes still count as
  // project classes for associations and converters.
  val entities = project.classes.map(::SpringDataJdbcOrmEntity)
    .filter { AnnotationUtil.findAnnotation(it.psiClass, "org.springframework.data.relational.core.mapping.Table") != null ||
              getIdAttributes(project, it).isNotEmpty() }
  for (entity in entities) {
    val table = getTableName(entity)
    println("table " + listOfNotNull(getSchemaName(entity), table).joinToString("."))
    for (column in getColumnAttributes(project, entity, dbType)) {
      println("  column ${getColumnNames(project, entity, column)} ${getJavaType(context, entity, column)} " +
              "notNull=${isNotNull(column)} unique=${isUnique(column)} " +
              "id=${getIdGenerationStrategy(column, DbType.getMainType(dbType) != DbType.ORACLE)}")
    }
    for (key in getForeignKeys(context, entity)) println("  foreign key ${key.name} ${key.foreignKeyColumns} -> ${key.pkTable.name} ${key.primaryKeyColumns}")
    for (index in getUniqueConstraints(context, table, entity, entities)) println("  unique ${index.name} ${index.columnNames}")
  }
  for (sequence in getSequences(project, entities, dbType, null)) {
    println("sequence " + listOfNotNull(sequence.schema.name, sequence.name).joinToString("."))
  }
  println("naming strategy ${getNamingStrategy(project, null)::class.simpleName}")
}
