// Stand-in for the IDE's annotation lookup, over reflection.
package com.intellij.codeInsight

import com.intellij.psi.*

object AnnotationUtil {
  fun findAnnotation(member: PsiMember, fqn: String) =
    member.element.annotations.find { it.annotationClass.java.name == fqn }?.let(::PsiAnnotation)

  /** Null where the value is the default. */
  fun getDeclaredStringAttributeValue(annotation: PsiAnnotation, name: String): String? {
    val method = annotation.annotation.annotationClass.java.getMethod(name)
    // Here an explicit value equal to the default also gives null, unlike the IDE.
    return (method.invoke(annotation.annotation) as String).takeIf { it != method.defaultValue }
  }
}
