// Stand-in for the ORM model's nullability helper.
package com.intellij.jpa.jpb.model.reference

import com.intellij.psi.PsiMember
import java.lang.reflect.Field

class TemplateHelper {
  fun isNullable(member: PsiMember) = (member.element as? Field)?.type?.isPrimitive != true &&
    member.element.annotations.none { it.annotationClass.java.simpleName in setOf("NonNull", "NotNull") }

  companion object {
    fun getInstance(member: PsiMember) = TemplateHelper()
  }
}
