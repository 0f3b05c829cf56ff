/*
 * Edits a ReportDescriptor by adding blocks, each call returning the new report with its change,
 * and by applying a change set decoded from JSON. The tests check the block ids, their positions,
 * and how changes that reference unknown blocks are handled.
 */
package ai.garrovio.report

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.ReportId
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ReportDescriptorTest {
    private val empty = ReportDescriptor(ReportId(1), FlowId(1), createdAt = "", updatedAt = "")
    private val a = NodeId("a")
    private val b = NodeId("b")
    private val c = NodeId("c")

    @Test
    fun `blocks are added with new ids at their position, at the end when none is given`() {
        // With a null position the block goes at the end, gets id 1, and the change records the
        // null position.
        val (withChart, changes) = empty.addChartBlock(null, a)
        assertEquals(listOf(ReportDescriptorChanges.AddBlock(ReportChartBlock(1, a), null)), changes)

        // Ids go up across calls: the table gets 2 and is placed at position 0. Position 99 is
        // past the end, so the chart with id 3 lands last.
        val report = withChart.addTableBlock(0, b).report.addChartBlock(99, c).report
        assertEquals(
            listOf(ReportTableBlock(2, b), ReportChartBlock(1, a), ReportChartBlock(3, c)),
            report.blocks,
        )
        // Renaming to the current name yields an equal report.
        assertEquals(report, report.rename(report.name).report)
    }

    @Test
    fun `a change set from the editor is applied in order`() {
        val report = empty.addChartBlock(null, a).report.addTableBlock(null, b).report.addChartBlock(null, c).report
        val changeSet = Json.decodeFromString<List<ReportDescriptorChanges>>(
            """
            [
              {"type": "rename", "name": "Sales"},
              {"type": "moveBlock", "blockId": 3, "position": 0},
              {"type": "removeBlock", "blockId": 1},
              {"type": "updateBlock", "block": {"type": "table", "id": 2, "nodeId": "a"}},
              {"type": "setDraft", "isDraft": true}
            ]
            """,
        )

        val changed = report.applyChangeset(changeSet)

        assertEquals("Sales", changed.name)
        assertEquals(true, changed.isDraft)
        // After the changes run in order, block 3 is moved to the front, block 1 is removed, and
        // block 2 becomes a table on node a.
        assertEquals(listOf(ReportChartBlock(3, c), ReportTableBlock(2, a)), changed.blocks)
        val missing = listOf(ReportDescriptorChanges.MoveBlock(7, 0), ReportDescriptorChanges.RemoveBlock(7))
        // Changes that name an unknown block id leave the report equal. An empty change set
        // returns the very same instance.
        assertEquals(changed, changed.applyChangeset(missing))
        assertSame(changed, changed.applyChangeset(emptyList()))
    }
}
