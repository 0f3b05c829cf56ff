package ai.garrovio.expressions.functions

import ai.garrovio.expressions.functions.user.UserFunction
import ai.garrovio.expressions.functions.user.UserFunctionDeclaration
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.expression.FieldType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The functions of the expression language by name: the built-in ones and the user functions
 * added by [getOrCreateFunction]. Names are looked up ignoring case and underscores
 * (`DATE_DIFF`, `datediff` and `DateDiff` are one function).
 */
class FunctionTable(builtIns: List<FunctionDeclaration> = builtInFunctions) : FunctionDeclarationProvider {
    private val byName = LinkedHashMap<String, FunctionDeclaration>()
    private val byKey = HashMap<String, FunctionDeclaration>()

    init {
        builtIns.forEach(::add)
    }

    private fun key(name: String) = name.replace("_", "").lowercase()

    @Synchronized
    private fun add(declaration: FunctionDeclaration) {
        val known = byKey[key(declaration.name)]
        require(known == null || known.name == declaration.name) {
            "Function ${declaration.name} clashes with ${known?.name}"
        }
        known?.let { byName.remove(it.name) }
        byName[declaration.name] = declaration
        byKey[key(declaration.name)] = declaration
    }

    /** The declarations by their exact name. */
    val functions: Map<String, FunctionDeclaration>
        @Synchronized get() = LinkedHashMap(byName)

    @Synchronized
    override fun all(): List<FunctionDeclaration> = byName.values.toList()

    /** The function written [name], in any case, with or without underscores. */
    @Synchronized
    fun find(name: String): FunctionDeclaration? = byKey[key(name)]

    /** The user functions, as stored. */
    val userDefinedFunctions: List<UserFunctionWithBody>
        get() = all().filterIsInstance<UserFunctionDeclaration>().map { it.function.source }

    /**
     * The user function of [body]: parsed and typed against its own arguments, then added to the table
     * (replacing an older version). Throws [IllegalArgumentException] when the body has errors or the
     * name is a built-in function's.
     */
    @Synchronized
    fun getOrCreateFunction(body: UserFunctionWithBody): UserFunction {
        val signature = body.signature
        val known = find(signature.name)
        if (known is UserFunctionDeclaration && known.function.source == body) return known.function
        require(known == null || known is UserFunctionDeclaration) { "Function ${signature.name} is a built-in function" }

        val arguments = signature.valueParameters.map { argument ->
            val type = requireNotNull(argument.typeSet.singleOrNull() as? FieldType) {
                "Argument ${argument.name} of ${signature.name} must have one column type"
            }
            CompiledField(argument.name, type)
        }
        val resolved = ResolveContext(arguments, this).compileExpression(body.body)
        val typedBody = requireNotNull(resolved.expression) {
            "Function ${signature.name}: ${resolved.errors.joinToString("; ")}"
        }
        require(resolved.errors.isEmpty()) { "Function ${signature.name}: ${resolved.errors.joinToString("; ")}" }

        return UserFunction(signature, typedBody, body).also { add(UserFunctionDeclaration(it)) }
    }
}

/** Binds the [FunctionTable], also as the [FunctionDeclarationProvider]. */
fun functionsModule(): DI.Module = DI.Module(name = "functions") {
    bind<FunctionTable>() with singleton { FunctionTable() }
    bind<FunctionDeclarationProvider>() with singleton { instance<FunctionTable>() }
}
