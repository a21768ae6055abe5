// Stand-in for the IDE's PSI: reflection over compiled classes.
package com.intellij.psi

import com.intellij.openapi.project.Project
import java.lang.reflect.*

open class PsiMember(open val project: Project, val element: AnnotatedElement)

class PsiField(project: Project, val javaField: Field) : PsiMember(project, javaField)

data class PsiClass(override val project: Project, val type: Class<*>) : PsiMember(project, type) {
  val isEnum get() = type.isEnum
  // Drops static fields, which the IDE's PsiClass lists.
  val fields get() = type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.map { PsiField(project, it) }

  fun isInheritor(baseFqn: String) = project.findClass(baseFqn)?.type?.isAssignableFrom(type) == true
}

class PsiAnnotation(val annotation: Annotation)

class SmartPsiElementPointer<E : PsiMember>(val element: E) {
  val project get() = element.project
}
