package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.OSFileContent
import ai.garrovio.backend.common.tools.files.OSFolderContent
import ai.garrovio.backend.common.tools.files.OSPathItem
import ai.garrovio.tools.config.GarrovioConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.FileNotFoundException
import org.kohsuke.github.GHPullRequest
import org.kohsuke.github.GHRepository
import org.kohsuke.github.GitHubBuilder

/**
 * GithubExporter is a class responsible for pushing file changes to a GitHub repository.
 * It creates a pull request, adds commits with the provided file changes, and merges the pull request.
 */
class GithubExporter {
    private companion object {
        val logger = KotlinLogging.logger { }
    }

    val config by lazy { GarrovioConfig.github }

    private val github by lazy {
        GitHubBuilder()
            .withEndpoint(config.apiUrl)
            .withOAuthToken(config.oauthToken)
            .build();
    }

    /**
     * Sends a change request (individual file changes combined in one commit within a pull request).
     *
     * @param message A commit message providing a description of the changes.
     * @param items Items to be included as file changes of the type OSFileContent or OSFolderContent.
     * @throws IllegalArgumentException if the GithubExporter was not properly configured.
     */
    fun sendPatch(
        message: String,
        items: List<OSPathItem>,
    ) {
        require(config.isConfigured) { "GithubExporter was not properly configured" }

        val baseRef = "refs/heads/${config.baseBranch}"
        val prRef = "refs/heads/${System.currentTimeMillis()}"

        val repo = github.getRepository(config.repositoryName)

        // Create a new branch for the patch.
        val baseSha = repo.getRef(baseRef).`object`.sha
        val ref = repo.createRef(prRef, baseSha)

        logger.info { "Branch ${ref.ref} was created" }

        addCommits(repo, ref.ref, message, null, items)

        // Open a pull request.
        val pr = repo.createPullRequest(message, prRef, baseRef, message)

        logger.info { "Pull request '$message' was created" }

        // Merge and remove branch.
        pr.merge(message, null, GHPullRequest.MergeMethod.SQUASH)
        ref.delete()

        logger.info { "Pull request '$message' was merged, branch ${ref.ref} was deleted" }
    }

    /**
     * Adds commits to the specified branch for the given items.
     *
     * @param repo The GitHub repository in which the commits are added.
     * @param ref The branch reference to which the commits are added.
     * @param commitMessage The commit message for the changes.
     * @param root The root path for the items, if any.
     * @param items The list of items (files or folders) to be added to the commit.
     */
    private fun addCommits(
        repo: GHRepository,
        ref: String,
        commitMessage: String,
        root: String?,
        items: List<OSPathItem>,
    ) {
        val files = try {
            repo.getDirectoryContent(root ?: "", ref)
        } catch (e: FileNotFoundException) {
            emptyList()
        }

        items.forEach { item ->
            val fullName = item.fullName(root)

            when (item) {
                is OSFileContent -> {
                    val file = files.firstOrNull { it.name == item.name }

                    if (file != null) {
                        file.update(item.body, commitMessage, ref)
                        logger.info { "File '$fullName' was updated" }
                    } else {
                        with(repo.createContent()) {
                            branch(ref)
                            path(fullName)

                            content(item.body)

                            message(commitMessage)

                            commit()
                        }
                        logger.info { "File '$fullName' was created" }
                    }
                }

                is OSFolderContent -> {
                    addCommits(repo, ref, commitMessage, fullName + "/", item.children)
                }
            }
        }
    }
}
