/*
 * A comparison that renders as left && right, PostgreSQL's array overlap test.
 */
package ai.garrovio.backend.db.postgresql.types

import org.jetbrains.exposed.v1.core.ComparisonOp
import org.jetbrains.exposed.v1.core.Expression

class IntersectOp(expr1: Expression<*>, expr2: Expression<*>) : ComparisonOp(expr1, expr2, "&&")
