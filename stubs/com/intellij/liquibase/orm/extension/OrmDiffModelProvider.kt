// Stand-in for the changelog generator's extension point.
package com.intellij.liquibase.orm.extension

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.*
import com.intellij.jpa.jpb.model.orm.model.*
import com.intellij.liquibase.orm.*
import com.intellij.liquibase.orm.ddl.model.JForeignKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

interface OrmDiffModelProvider {
  fun getNamingStrategy(project: Project, module: Module?): PhysicalNamingStrategy
  fun getIdGenerationStrategy(ormEntityAttribute: OrmEntityAttribute, isDbSupportAutoIncrement: Boolean): IdGeneratedStrategy
  fun isUnique(ormAttribute: OrmEntityAttribute): Boolean
  fun isNotNull(ormAttribute: OrmEntityAttribute): Boolean
  fun getForeignKeys(context: LiquibaseGenerationContext, ormEntity: OrmEntity): List<JForeignKey>
  fun getUniqueConstraints(context: LiquibaseGenerationContext, tableName: String, ormEntity: OrmEntity?, allEntities: List<OrmEntity>): List<Index>
  fun getSequences(project: Project, entities: Collection<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence>
  fun getColumnName(attribute: OrmEntityAttribute, entity: OrmEntity): String?
  fun getColumnNames(project: Project, ormEntity: OrmEntity, ormEntityAttribute: OrmEntityAttribute) =
    listOfNotNull(getColumnName(ormEntityAttribute, ormEntity))
  fun getJavaType(context: LiquibaseGenerationContext, ormEntity: OrmEntity?, ormAttribute: OrmEntityAttribute): JavaType
}
