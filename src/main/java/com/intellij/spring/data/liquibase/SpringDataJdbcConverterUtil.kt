/*
 * Finds which type a project WritingConverter turns a given type into, comparing full names.
 */
package com.intellij.spring.data.liquibase

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.openapi.project.Project

/**
 * Only interfaces a converter class declares directly are checked, so MoneyToString maps Money to
 * java.lang.String; with no match the result is null.
 */
object SpringDataJdbcConverterUtil {
  /** `T` of a WritingConverter in the project that implements `Converter<typeFqn, T>`. */
  fun getConvertedType(project: Project, typeFqn: Fqn): Fqn? =
    project.classes.filter { AnnotationUtil.findAnnotation(it, "org.springframework.data.convert.WritingConverter") != null }
      .flatMap { it.type.genericInterfaces.map { type -> Fqn.ofFullName(type.typeName) } }
      .find { it.externalFullName == "org.springframework.core.convert.converter.Converter" &&
              it.generics.firstOrNull()?.externalFullName == typeFqn.externalFullName }?.generics?.get(1)
}
