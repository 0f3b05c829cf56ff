package ai.garrovio.backend.connectors.db.meta

public class TransactionFinishedMessage(private val name: String) : () -> Any? {
    override fun invoke(): Any = "SQLTransaction($name) finished"
}
