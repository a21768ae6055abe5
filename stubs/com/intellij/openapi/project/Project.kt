// Stand-in for the IDE's project: the module's classes, and the class path.
package com.intellij.openapi.project

import com.intellij.psi.PsiClass

class Project(vararg classes: Class<*>) {
  val classes = classes.map { PsiClass(this, it) }

  fun findClass(fqn: String) =
    try { PsiClass(this, Class.forName(fqn)) } catch (e: ClassNotFoundException) { null }
}
