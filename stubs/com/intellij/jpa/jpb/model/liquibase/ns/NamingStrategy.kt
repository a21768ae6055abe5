// Stand-in for the ORM model's physical naming strategies.
package com.intellij.jpa.jpb.model.liquibase.ns

interface PhysicalNamingStrategy {
  fun toPhysicalName(name: String): String
}

object CamelCaseToUnderscoresNamingStrategy : PhysicalNamingStrategy {
  override fun toPhysicalName(name: String) = name.replace(Regex("(?<=[a-z0-9])([A-Z])"), "_$1").lowercase()
}
