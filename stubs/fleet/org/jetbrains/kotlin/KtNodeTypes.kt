// Stand-in for the Kotlin parser's composite node types (not served by any registry): the node
// types fuzzix names.
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.psi.tree.IElementType

object KtNodeTypes {
    val BLOCK = IElementType("BLOCK")
    val CALL_EXPRESSION = IElementType("CALL_EXPRESSION")
    val CLASS = IElementType("CLASS")
    val CLASS_BODY = IElementType("CLASS_BODY")
    val CONSTRUCTOR_CALLEE = IElementType("CONSTRUCTOR_CALLEE")
    val DESTRUCTURING_DECLARATION = IElementType("DESTRUCTURING_DECLARATION")
    val DESTRUCTURING_DECLARATION_ENTRY = IElementType("DESTRUCTURING_DECLARATION_ENTRY")
    val DOT_QUALIFIED_EXPRESSION = IElementType("DOT_QUALIFIED_EXPRESSION")
    val ENUM_ENTRY = IElementType("ENUM_ENTRY")
    val FOR = IElementType("FOR")
    val FUN = IElementType("FUN")
    val FUNCTION_LITERAL = IElementType("FUNCTION_LITERAL")
    val IMPORT_DIRECTIVE = IElementType("IMPORT_DIRECTIVE")
    val IMPORT_LIST = IElementType("IMPORT_LIST")
    val LAMBDA_ARGUMENT = IElementType("LAMBDA_ARGUMENT")
    val MODIFIER_LIST = IElementType("MODIFIER_LIST")
    val OBJECT_DECLARATION = IElementType("OBJECT_DECLARATION")
    val PACKAGE_DIRECTIVE = IElementType("PACKAGE_DIRECTIVE")
    val PRIMARY_CONSTRUCTOR = IElementType("PRIMARY_CONSTRUCTOR")
    val PROPERTY = IElementType("PROPERTY")
    val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
    val SECONDARY_CONSTRUCTOR = IElementType("SECONDARY_CONSTRUCTOR")
    val SUPER_TYPE_CALL_ENTRY = IElementType("SUPER_TYPE_CALL_ENTRY")
    val SUPER_TYPE_ENTRY = IElementType("SUPER_TYPE_ENTRY")
    val SUPER_TYPE_LIST = IElementType("SUPER_TYPE_LIST")
    val TYPE_ARGUMENT_LIST = IElementType("TYPE_ARGUMENT_LIST")
    val TYPE_PARAMETER = IElementType("TYPE_PARAMETER")
    val TYPE_PARAMETER_LIST = IElementType("TYPE_PARAMETER_LIST")
    val TYPE_PROJECTION = IElementType("TYPE_PROJECTION")
    val TYPE_REFERENCE = IElementType("TYPE_REFERENCE")
    val USER_TYPE = IElementType("USER_TYPE")
    val VALUE_ARGUMENT = IElementType("VALUE_ARGUMENT")
    val VALUE_ARGUMENT_LIST = IElementType("VALUE_ARGUMENT_LIST")
    val VALUE_ARGUMENT_NAME = IElementType("VALUE_ARGUMENT_NAME")
    val VALUE_PARAMETER = IElementType("VALUE_PARAMETER")
    val VALUE_PARAMETER_LIST = IElementType("VALUE_PARAMETER_LIST")
}
