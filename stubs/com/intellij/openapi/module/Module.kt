// Stand-in for the IDE's module.
package com.intellij.openapi.module

interface Module
