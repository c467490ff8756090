/*
 * Hooks into the Transform API as a non-incremental, cacheable class transform over the full
 * project. Configurations are registered per variant name beforehand. On each run, transform looks
 * up the variant's entry and builds a class loader from the boot classpath plus all inputs. It
 * creates an Instrumentor through InstrumentorConfigurator only when that entry exists and is
 * enabled. Directory inputs become directory outputs and jar inputs become new jars, both written
 * by copy, which rewrites class files through the instrumentor when there is one.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Transform API path: passes every class of a variant with an enabled configuration through the
 * Instrumentor and copies everything else unchanged.
 */
public class DynatraceTransformer extends Transform {

    private final AppExtension appExtension;
    private final InstrumentationFlavor flavor;
    /**
     * Keyed by variant name; a variant with no entry is copied through untouched.
     * ConcurrentHashMap rejects null keys and values, so registering a null configuration throws.
     */
    private final Map<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

    public DynatraceTransformer(DynatraceExtension extension, AppExtension appExtension, InstrumentationFlavor flavor) {
        this.appExtension = appExtension;
        this.flavor = flavor;
    }

    public void addVariantSpecificConfiguration(String variantName, VariantConfiguration configuration) {
        configurations.put(variantName, configuration);
    }

    @Override
    public String getName() {
        return "dynatrace";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Each run receives all inputs, which is why transform can delete every earlier output and
        // write everything again.
        return false;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException {
        TransformOutputProvider outputs = invocation.getOutputProvider();
        VariantConfiguration configuration = configurations.get(invocation.getContext().getVariantName());
        List<QualifiedContent> contents = new ArrayList<>();
        for (TransformInput input : invocation.getInputs()) {
            contents.addAll(input.getDirectoryInputs());
            contents.addAll(input.getJarInputs());
        }
        // The loader given to the instrumentor sees the boot classpath first, then each directory
        // and jar input in input order.
        List<File> classPath = new ArrayList<>(appExtension.getBootClasspath());
        contents.forEach(content -> classPath.add(content.getFile()));
        URL[] urls = new URL[classPath.size()];
        try {
            for (int i = 0; i < urls.length; i++) {
                urls[i] = classPath.get(i).toURI().toURL();
            }
            // Clears earlier outputs before anything is written, so inputs that are gone leave
            // nothing behind.
            outputs.deleteAll();
            try (URLClassLoader classLoader = new URLClassLoader(urls)) {
                // Null when the variant has no configuration or its configuration is disabled;
                // copy then writes all bytes unchanged.
                Instrumentor instrumentor = configuration == null || !configuration.isEnabled() ? null
                        : new InstrumentorConfigurator(configuration, new ExclusionManager(), flavor)
                                .generateVariantSpecificInstrumentor(classLoader, null);
                for (QualifiedContent content : contents) {
                    boolean isJar = content instanceof JarInput;
                    File out = outputs.getContentLocation(content.getName(), content.getContentTypes(),
                            content.getScopes(), isJar ? Format.JAR : Format.DIRECTORY);
                    if (!isJar) {
                        copy(instrumentor, content.getFile().toPath(), out.toPath());
                        continue;
                    }
                    // The zip file system creates the jar file itself but not its missing parent
                    // folders.
                    out.getParentFile().mkdirs();
                    // The input jar is opened read-only; the output jar is created empty through
                    // "create", and its entries reach disk when the zip file system closes at the
                    // end of this block.
                    try (FileSystem in = FileSystems.newFileSystem(content.getFile().toPath(), (ClassLoader) null);
                         FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + out.toURI()), Map.of("create", "true"))) {
                        copy(instrumentor, in.getPath("/"), zip.getPath("/"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from URL conversion to instrumenting a single class, aborts the whole
            // transform, wrapped in TransformException.
            throw new TransformException(e);
        }
    }

    // Shared by directories and jars (opened as zip file systems): .class files go through the
    // instrumentor when there is one, all other files are copied. A missing directory has no files.
    private static void copy(Instrumentor instrumentor, Path source, Path target) throws IOException {
        if (Files.notExists(source)) {
            return;
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The relative path is turned into a string so it can be resolved against a target
                // on another file system; the entry "/com/a/B.class" under "/" becomes
                // "com/a/B.class".
                Path out = target.resolve(source.relativize(file).toString());
                Files.createDirectories(out.getParent());
                byte[] bytes = Files.readAllBytes(file);
                // Whole files are read into memory; only names ending in .class go to the
                // instrumentor, and the bytes it returns replace the original.
                Files.write(out, instrumentor != null && file.toString().endsWith(".class") ? instrumentor.instrument(bytes) : bytes);
            }
        }
    }
}
