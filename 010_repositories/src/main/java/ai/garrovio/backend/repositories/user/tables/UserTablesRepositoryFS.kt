package ai.garrovio.backend.repositories.user.tables

import java.util.concurrent.atomic.AtomicInteger

private var userTablesLastId = AtomicInteger(0)
