/*
 * Wraps reflected classes and fields as the ORM model's entities and attributes, computing each
 * property anew from the wrapped PSI on every access. Whether a field counts as an association
 * depends on which classes the project lists, so listing one more class can turn a plain column
 * into a reference. The implicit-column attribute has fixed flags and no member, so getColumnName
 * uses its name as the column.
 */
package com.intellij.spring.data.jdbc.orm.model

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute.AssociationCardinality
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.SmartPsiElementPointer

data class SpringDataJdbcOrmEntity(val psiClass: PsiClass) : OrmEntity {
  override val name get() = psiClass.type.simpleName
  override val attributes get() = psiClass.fields.map(::SpringDataJdbcOrmEntityAttribute)
  override val classPsiPointer get() = SmartPsiElementPointer(psiClass)
}

class SpringDataJdbcOrmEntityAttribute(val psiField: PsiField) : OrmEntityAttribute {
  override val name get() = psiField.javaField.name
  override val typeFqn get() = Fqn.ofFullName(psiField.javaField.genericType.typeName)
  override val isId get() = hasAnnotation("annotation.Id")
  override val isEmbedded get() = hasAnnotation("relational.core.mapping.Embedded")
  /**
   * False when the field's type resolves to no class.
   */
  val isAggregateReference get() =
    typeFqn.toPsiClass(psiField.project)?.isInheritor("org.springframework.data.jdbc.core.mapping.AggregateReference") == true
  /**
   * Order matters: an embedded field is never an association, even when its type is a project
   * class. Book.cover gives ONE_TO_ONE and Book.chapters gives ONE_TO_MANY. List<String>, arrays,
   * and AggregateReference<Author, Long> with its two type arguments give null.
   */
  override val associationCardinality get() = when {
    isEmbedded -> null
    isProjectClass(typeFqn) -> AssociationCardinality.ONE_TO_ONE
    typeFqn.generics.size == 1 && isProjectClass(typeFqn.inner) -> AssociationCardinality.ONE_TO_MANY
    else -> null
  }
  override val psiMemberPointer get() = SmartPsiElementPointer(psiField)

  private fun hasAnnotation(name: String) = AnnotationUtil.findAnnotation(psiField, "org.springframework.data.$name") != null

  /**
   * Compares binary class names against the project's listed classes only, not the whole class
   * path.
   */
  private fun isProjectClass(fqn: Fqn) = psiField.project.classes.any { it.type.name == fqn.externalFullName }
}

/** A column that no field declares: a back reference, or a list's key. */
class SpringDataJdbcImplicitColumnOrmEntityAttribute(
  override val name: String,
  override val typeFqn: Fqn,
  val owningAttribute: OrmEntityAttribute,
  val referenceToEntity: OrmEntity?
) : OrmEntityAttribute {
  override val isId get() = false
  override val isEmbedded get() = false
  override val associationCardinality get() = null
  override val psiMemberPointer get() = null
}
