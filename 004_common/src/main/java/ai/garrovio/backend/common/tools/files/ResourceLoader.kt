package ai.garrovio.backend.common.tools.files

private class ResourceLoader {
}
