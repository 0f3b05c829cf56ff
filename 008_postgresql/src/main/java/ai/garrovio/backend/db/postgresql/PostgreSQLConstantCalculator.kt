package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.StandardConstantCalculator

/** Computes constant parts of expressions as PostgreSQL would: a `NUMERIC` quotient has 20 digits at least. */
object PostgreSQLConstantCalculator : StandardConstantCalculator(PostgreSQLNamespace, PostgreSQLDataTypeProvider, 20)
