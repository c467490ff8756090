/*
 * As an Action on a manifest-processing task, walks each existing output of the task and collects
 * files named AndroidManifest.xml whose parent path, flattened and lower-cased, passes matches.
 * Each one is rewritten in place through ManifestTransformationTask.instrument, with the same file
 * as input and output. Subclasses widen the selection by overriding matches.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Instruments in place the manifests the manifest processing task wrote for one sub-variant.
 */
public class ManifestInstrumentorMultiApk implements Action<Task> {
    protected final String subVariantName;
    private final boolean failsOnWarning;

    public ManifestInstrumentorMultiApk(String subVariantName, boolean failsOnWarning) {
        // Lower-cased once here because parent paths are lower-cased too, which makes the match
        // case-insensitive.
        this.subVariantName = subVariantName.toLowerCase(Locale.ROOT);
        this.failsOnWarning = failsOnWarning;
    }

    @Override
    public void execute(Task task) {
        List<File> manifests = new ArrayList<>();
        for (File output : task.getOutputs().getFiles()) {
            if (output.exists()) {
                try (Stream<Path> paths = Files.walk(output.toPath())) {
                    paths.map(Path::toFile).filter(this::accepts).forEach(manifests::add);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Finding no manifest fails the build when failsOnWarning is set; otherwise it only logs a
        // warning, and the loop below has nothing to do.
        if (manifests.isEmpty()) {
            String message = "No manifest found in the outputs of " + task.getPath()
                    + " for '" + subVariantName + "', it is not instrumented by Dynatrace";
            if (failsOnWarning) {
                throw new GradleException(message);
            }
            task.getLogger().warn(message);
        }
        manifests.forEach(manifest -> ManifestTransformationTask.instrument(manifest, manifest));
    }

    private boolean accepts(File file) {
        return file.getName().equals("AndroidManifest.xml")
                && matches(file.getParent().replaceAll("[/$\\\\]", "").toLowerCase(Locale.ROOT));
    }

    // parentPath: the manifest's parent path without separators, in lower case
    protected boolean matches(String parentPath) {
        return parentPath.endsWith(subVariantName);
    }
}
