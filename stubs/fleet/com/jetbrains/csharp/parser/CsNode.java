// Stand-in for the editor's C# parser node types (not served by any registry): the composite node
// types fuzzix's C# part names, plus those the stand-in parser needs (ARGUMENT_LIST, ARGUMENT,
// OTHER). Java static fields, because the C# part imports them on demand (`CsNode.*`), which
// Kotlin allows only for static members.
package fleet.com.jetbrains.csharp.parser;

import fleet.com.intellij.psi.tree.IElementType;

public final class CsNode {
    private CsNode() {
    }

    public static final IElementType FILE = new IElementType("FILE");
    public static final IElementType USING_LIST_ROLE = new IElementType("USING_LIST_ROLE");
    public static final IElementType USING_DIRECTIVE = new IElementType("USING_DIRECTIVE");
    public static final IElementType NAMESPACE_BLOCK_DECLARATION = new IElementType("NAMESPACE_BLOCK_DECLARATION");
    public static final IElementType NAMESPACE_FILE_SCOPE_DECLARATION = new IElementType("NAMESPACE_FILE_SCOPE_DECLARATION");
    public static final IElementType NAMESPACE_FILE_SCOPE_HEADER = new IElementType("NAMESPACE_FILE_SCOPE_HEADER");
    public static final IElementType DECLARATION_ID_ROLE = new IElementType("DECLARATION_ID_ROLE");
    public static final IElementType BLOCK_LIST = new IElementType("BLOCK_LIST");

    public static final IElementType CLASS_DECLARATION = new IElementType("CLASS_DECLARATION");
    public static final IElementType STRUCT_DECLARATION = new IElementType("STRUCT_DECLARATION");
    public static final IElementType INTERFACE_DECLARATION = new IElementType("INTERFACE_DECLARATION");
    public static final IElementType ENUM_DECLARATION = new IElementType("ENUM_DECLARATION");
    public static final IElementType DELEGATE_DECLARATION = new IElementType("DELEGATE_DECLARATION");
    public static final IElementType CLASSRECORD_DECLARATION = new IElementType("CLASSRECORD_DECLARATION");
    public static final IElementType STRUCTRECORD_DECLARATION = new IElementType("STRUCTRECORD_DECLARATION");

    public static final IElementType GENERIC_TYPE_ARG_LIST_ROLE = new IElementType("GENERIC_TYPE_ARG_LIST_ROLE");
    public static final IElementType TYPE_USAGE_ROLE = new IElementType("TYPE_USAGE_ROLE");
    public static final IElementType PARENT_LIST = new IElementType("PARENT_LIST");
    public static final IElementType PARAMETER_DECLARATION = new IElementType("PARAMETER_DECLARATION");
    public static final IElementType INPLACE_RECORD_FIELD_DECLARATION = new IElementType("INPLACE_RECORD_FIELD_DECLARATION");

    public static final IElementType FIELD_DECLARATION = new IElementType("FIELD_DECLARATION");
    public static final IElementType MULTIPLE_FIELDS_DECLARATION = new IElementType("MULTIPLE_FIELDS_DECLARATION");
    public static final IElementType CONST_DECLARATION = new IElementType("CONST_DECLARATION");
    public static final IElementType MULTIPLE_CONST_DECLARATION = new IElementType("MULTIPLE_CONST_DECLARATION");
    public static final IElementType PROPERTY_DECLARATION = new IElementType("PROPERTY_DECLARATION");
    public static final IElementType ACCESSOR_STATEMENT = new IElementType("ACCESSOR_STATEMENT");
    public static final IElementType EVENT_DECLARATION = new IElementType("EVENT_DECLARATION");
    public static final IElementType ENUM_MEMBER_DECLARATION = new IElementType("ENUM_MEMBER_DECLARATION");
    public static final IElementType METHOD_DECLARATION = new IElementType("METHOD_DECLARATION");
    public static final IElementType CTOR_DECLARATION = new IElementType("CTOR_DECLARATION");

    public static final IElementType METH_CALL_ROLE = new IElementType("METH_CALL_ROLE");
    public static final IElementType FIELD_USAGE_ROLE = new IElementType("FIELD_USAGE_ROLE");
    // A call's arguments: a direct child of its METH_CALL_ROLE, one ARGUMENT per argument
    public static final IElementType ARGUMENT_LIST = new IElementType("ARGUMENT_LIST");
    public static final IElementType ARGUMENT = new IElementType("ARGUMENT");
    // Any other composite node (statements, expressions, blocks...)
    public static final IElementType OTHER = new IElementType("OTHER");
}
