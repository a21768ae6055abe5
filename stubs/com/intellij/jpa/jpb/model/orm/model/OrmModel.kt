// Stand-in for the ORM model's entities and attributes.
package com.intellij.jpa.jpb.model.orm.model

import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.psi.*

interface OrmEntity {
  val name: String
  val attributes: List<OrmEntityAttribute>
  val classPsiPointer: SmartPsiElementPointer<PsiClass>
}

interface OrmEntityAttribute {
  val name: String
  val typeFqn: Fqn
  val isId: Boolean
  val isEmbedded: Boolean
  val associationCardinality: AssociationCardinality?
  val psiMemberPointer: SmartPsiElementPointer<out PsiMember>?

  enum class AssociationCardinality { ONE_TO_ONE, ONE_TO_MANY }
}
