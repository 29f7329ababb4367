package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.FleetAst

/**
 * The plain structure of a file, for finding the declaration at a caret
 */
class DeclarationStructure(ast: FleetAst) : KotlinStructuredIterator(ast)
