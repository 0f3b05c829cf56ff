package ai.garrovio.report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One edit of a report, as the report editor sends it. Positions are indexes in the report's blocks,
 * held to the ends of the list; an edit of a block the report no longer has changes nothing.
 */
@Serializable
sealed interface ReportDescriptorChanges {
    fun applyTo(report: ReportDescriptor): ReportDescriptor

    @Serializable
    @SerialName("rename")
    data class Rename(val name: String) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor) = report.copy(name = name)
    }

    @Serializable
    @SerialName("setDraft")
    data class SetDraft(val isDraft: Boolean) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor) = report.copy(isDraft = isDraft)
    }

    /** Adds [block] at [position], at the end when null. */
    @Serializable
    @SerialName("addBlock")
    data class AddBlock(val block: ReportBlock, val position: Int? = null) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor) = report.copy(blocks = report.blocks.insert(block, position))
    }

    /** Replaces the block of the same id by [block]. */
    @Serializable
    @SerialName("updateBlock")
    data class UpdateBlock(val block: ReportBlock) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor) =
            report.copy(blocks = report.blocks.map { if (it.id == block.id) block else it })
    }

    @Serializable
    @SerialName("removeBlock")
    data class RemoveBlock(val blockId: Int) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor) = report.copy(blocks = report.blocks.filter { it.id != blockId })
    }

    @Serializable
    @SerialName("moveBlock")
    data class MoveBlock(val blockId: Int, val position: Int) : ReportDescriptorChanges {
        override fun applyTo(report: ReportDescriptor): ReportDescriptor {
            val block = report.blocks.firstOrNull { it.id == blockId } ?: return report
            return report.copy(blocks = report.blocks.filter { it.id != blockId }.insert(block, position))
        }
    }
}

private fun List<ReportBlock>.insert(block: ReportBlock, position: Int?): List<ReportBlock> =
    toMutableList().apply { add(position?.coerceIn(0, size) ?: size, block) }
