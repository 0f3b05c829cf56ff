/*
 * Reads the bundled onboarding list and turns its node names into file names. It copies those
 * files and the list itself into the data directory when needed. It then loads the node onboarding
 * from the copied files, not from the resources.
 */
package ai.garrovio.backend.exampleData

import ai.garrovio.backend.common.tools.files.copyFlatResource
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.existsAndContainsData
import ai.garrovio.backend.common.tools.files.getResource
import ai.garrovio.backend.common.tools.files.resourceFileVersionChanged
import ai.garrovio.backend.common.tools.files.yaml
import ai.garrovio.backend.utils.OnboardingLoader
import com.charleskorn.kaml.decodeFromStream
import kotlinx.io.files.Path

private const val onboardingListFile = "onboarding.yml"

/**
 * Copies the bundled node onboarding files (those the bundled `onboarding.yml` lists) into
 * [destinationDataDir] when it is empty or holds another version of them, then loads them.
 */
fun populateOnboarding(destinationDataDir: Path) {
    val resourceDir = Path("data", "onboarding")
    val resourceListPath = Path(resourceDir, onboardingListFile)
    val onboardingList = getResource(resourceListPath.toString()).use { stream ->
        yaml.decodeFromStream<OnboardingList>(stream)
    }
    // A listed name `x` becomes the file `x.yml`.
    val nodeFiles = onboardingList.nodes.map { "$it.yml" }

    val listPath = Path(destinationDataDir, onboardingListFile)
    // The copied list file is the version marker compared with the bundled one; copying happens
    // only for an empty or missing directory, or after a version change.
    if (!existsAndContainsData(destinationDataDir) || resourceFileVersionChanged(listPath, resourceListPath)) {
        destinationDataDir.createDirectories()
        // The list is copied along with the nodes, so the next start can compare versions.
        copyFlatResource(resourceDir, nodeFiles + onboardingListFile, destinationDataDir)
    }
    // Runs even when nothing was copied, reading the files already in place.
    OnboardingLoader.getNodesOnboarding(nodeFiles.map { Path(destinationDataDir, it) })
}
