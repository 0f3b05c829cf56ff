package ai.garrovio.types.graph.expression.language

/** The operator of a binary operation, with the text it is written as. */
sealed class BinaryOperationKind(val symbol: String)

/** The operator of a unary operation. */
sealed class UnaryOperationKind(val symbol: String)

data object Plus : BinaryOperationKind("+")
data object Minus : BinaryOperationKind("-")
data object Times : BinaryOperationKind("*")
data object Div : BinaryOperationKind("/")
data object Rem : BinaryOperationKind("%")
data object Concat : BinaryOperationKind("&")
data object And : BinaryOperationKind("and")
data object Or : BinaryOperationKind("or")
data object Eq : BinaryOperationKind("=")
data object Neq : BinaryOperationKind("!=")
data object Lt : BinaryOperationKind("<")
data object Leq : BinaryOperationKind("<=")
data object Gt : BinaryOperationKind(">")
data object Geq : BinaryOperationKind(">=")

data object Not : UnaryOperationKind("not")
