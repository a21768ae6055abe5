// Stand-in for the ORM model's database types.
package com.intellij.jpa.jpb.model.core.model.dbtype

open class DbType(val name: String, private val mainType: DbType? = null) {
  companion object {
    val MYSQL = MysqlType()
    val MARIA = DbType("MariaDB")
    val DB2 = DbType("DB2")
    val ORACLE = DbType("Oracle")
    val MSSQL = DbType("MSSQL")
    val HSQL = DbType("HSQLDB")

    fun getMainType(dbType: DbType) = dbType.mainType ?: dbType
  }
}

class MysqlType : DbType("MySQL")
