// Stand-in for the ORM model's type name, with generics.
package com.intellij.jpa.jpb.model.core.util

import com.intellij.openapi.project.Project

class Fqn(val externalFullName: String, val generics: List<Fqn> = emptyList()) {
  val className get() = externalFullName.substringAfterLast('.')
  val inner get() = generics.single()

  fun getName(qualified: Boolean) = if (qualified) externalFullName else className

  fun toPsiClass(project: Project) = project.findClass(externalFullName)

  companion object {
    /** Parses `a.B<c.D, e.F<g.H>>` as `Type.getTypeName()` writes it. */
    fun ofFullName(text: String): Fqn {
      var i = 0
      fun parse(): Fqn {
        val start = i
        while (i < text.length && text[i] !in "<,>") i++
        val name = text.substring(start, i).trim()
        val generics = mutableListOf<Fqn>()
        if (text.getOrNull(i) == '<') {
          do { i++; generics += parse() } while (text[i] == ',')
          i++
        }
        return Fqn(name, generics)
      }
      return parse()
    }
  }
}
