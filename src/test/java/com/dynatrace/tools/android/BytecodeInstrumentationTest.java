/*
 * Tests both bytecode paths and the factory selection behind them. The first test runs the legacy
 * Transform on a directory and a jar, then compares the output bytes per variant. The second
 * enables the ASM API, inspects the registered ASM task and runs its visitor on a generated class.
 * The third toggles configuration flags and checks which transformer factories are chosen, in
 * order. Projects come from TestBuilds, and AGP interfaces are replaced with dynamic proxies built
 * by fake.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.TestBuilds.APP;
import static com.dynatrace.tools.android.TestBuilds.CONFIG;
import static com.dynatrace.tools.android.TestBuilds.ROOT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.tasks.TransformClassesWithAsmTask;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.WebRequestSensors;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class BytecodeInstrumentationTest {

    /**
     * A plugin class used as sample input. It is the only entry expected to change, and only when
     * the variant is instrumented.
     */
    private static final String OWN = "com/dynatrace/tools/android/AgpVersion.class";
    /**
     * A class from the instrumentation library that is expected to come out byte-identical even in
     * an instrumented variant.
     */
    private static final String AGENT = "com/dynatrace/android/instrumentation/filter/ExclusionManager.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transformInstrumentsClassesOfEnabledVariants() throws Exception {
        Project app = build();
        // The transformer is registered on the android extension, and get() fails the test if none
        // is found.
        DynatraceTransformer transformer = (DynatraceTransformer) app.getExtensions().getByType(AppExtension.class)
                .getTransforms().stream().filter(DynatraceTransformer.class::isInstance).findFirst().get();
        // configuring the tasks hands each variant's configuration to the transformer
        app.getTasks().getByName("transformClassesWithDynatraceForDebug");
        app.getTasks().getByName("transformClassesWithDynatraceForRelease");
        // debug is expected to be instrumented, and release is expected to be copied unchanged
        // because the 'off' configuration disables it.
        transform(transformer, "debug", true);
        transform(transformer, "release", false);
    }

    @Test
    public void asmApiRegistersClassVisitorFactory() throws Exception {
        // The Gradle property switches the plugin from the Transform API to the ASM API.
        Project app = build("dynatrace.useAsmApi=true");
        // The disabled release variant is expected to get no ASM transform task.
        assertNull(app.getTasks().findByName("transformReleaseClassesWithAsm"));
        TransformClassesWithAsmTask task = (TransformClassesWithAsmTask) app.getTasks().getByName("transformDebugClassesWithAsm");
        assertEquals(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES, task.getFramesComputationMode().get());
        // Only the plugin's own visitor factory is expected on the task.
        assertEquals(1, task.getVisitorsList().get().size());
        DynatraceClassVisitorFactory factory = (DynatraceClassVisitorFactory) task.getVisitorsList().get().get(0);
        assertEquals("sampleConfig", factory.getParameters().get().getVariantConfiguration().get().getName());
        // The generated class has no methods, so ClassWriter(0) needs no frame or max-stack
        // computation.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "Sample", null, "java/lang/Object", null);
        ClassWriter out = new ClassWriter(0);
        // A null ClassContext is acceptable here because createClassVisitor never reads it.
        new ClassReader(writer.toByteArray()).accept(factory.createClassVisitor(null, out), 0);
        byte[] bytes = out.toByteArray();
        // Defining the class shows that the visitor chain produced bytecode the JVM accepts. The
        // anonymous subclass exposes the protected defineClass.
        assertEquals("Sample", new ClassLoader() {
            Class<?> load() {
                return defineClass("Sample", bytes, 0, bytes.length);
            }
        }.load().getName());
        // A class under the agent's own package is expected to be reported as not instrumentable.
        assertFalse(factory.isInstrumentable(fake(ClassData.class, Map.of("getClassName", "com.dynatrace.android.A"))));
    }

    @Test
    public void configurationSelectsFactories() throws Exception {
        VariantConfiguration c = TestBuilds.newConfiguration(tmp.getRoot());
        // Factory names appear in selection order, shortened by dropping "TransformerFactory".
        assertEquals("UserAction HttpUrlConnection OkHttp HttpClient Lifecycle AgentConfiguration", factories(c));
        c.getUserActions().setEnabled(false);
        WebRequestSensors sensors = c.getWebRequests().getSensors();
        sensors.setHttpUrlConnection(false);
        // Turning off user actions and HttpUrlConnection removes exactly those two factories from
        // the front of the list.
        assertEquals("OkHttp HttpClient Lifecycle AgentConfiguration", factories(c));
        sensors.setOkHttp(false);
        assertEquals("HttpClient Lifecycle AgentConfiguration", factories(c));
        sensors.setHttpClient(false);
        // With every web request sensor off, enabling session replay adds service initialization
        // and five session replay factories after the remaining two.
        c.getSessionReplay().setEnabled(true);
        assertEquals("Lifecycle AgentConfiguration ServiceInitialization SessionReplayWebView SessionReplayScroll "
                + "SessionReplayTableReload SessionReplayFragment SessionReplayCompoundButton", factories(c));
        InstrumentorConfigurator configurator = new InstrumentorConfigurator(c, null, InstrumentationFlavor.DEFAULT);
        assertNotNull(configurator.generateBuilderConfiguration());
        List<byte[]> verified = new ArrayList<>();
        // The consumer receives the bytes handed out for verification, and the first ones received
        // must equal the returned instrumented bytes.
        byte[] instrumented = new InstrumentorConfigurator(c, new ExclusionManager(), InstrumentationFlavor.DEFAULT)
                .generateVariantSpecificInstrumentor(null, verified::add)
                .instrument(getClass().getClassLoader().getResourceAsStream(OWN).readAllBytes());
        assertArrayEquals(instrumented, verified.get(0));
        c.getAutoStart().setEnabled(false);
        // With auto start disabled, no builder configuration is expected.
        assertNull(configurator.generateBuilderConfiguration());
    }

    private static String factories(VariantConfiguration c) {
        // A null exclusion manager is enough for factory selection. Example:
        // UserActionTransformerFactory becomes "UserAction".
        return new InstrumentorConfigurator(c, null, InstrumentationFlavor.DEFAULT).selectTransformerFactories().stream()
                .map(f -> f.getClass().getSimpleName().replace("TransformerFactory", "")).collect(Collectors.joining(" "));
    }

    private Project build(String... properties) throws Exception {
        // The root script adds a disabled 'off' configuration that matches release, and any extra
        // strings are passed to TestBuilds as project properties.
        return TestBuilds.configure(tmp.newFolder(), Map.of("build.gradle", ROOT + CONFIG
                + "dynatrace.configurations { off { variantFilter = 'release'; enabled = false } }",
                "app/build.gradle", APP), properties).project(":app");
    }

    // Runs the transform on a directory and a jar of the same entries; only OWN may change, when instrumented.
    private void transform(DynatraceTransformer transformer, String variant, boolean instrumented) throws Exception {
        // Fresh input and output folders on each call keep the debug and release runs from sharing
        // files.
        Path in = tmp.newFolder().toPath();
        Path out = tmp.newFolder().toPath();
        ClassLoader loader = getClass().getClassLoader();
        // a.txt is not a class, so it must always be copied as is.
        Map<String, byte[]> entries = Map.of(OWN, loader.getResourceAsStream(OWN).readAllBytes(),
                AGENT, loader.getResourceAsStream(AGENT).readAllBytes(), "a.txt", new byte[] {1});
        // The "create" option makes the zip file system create lib.jar, and the same three entries
        // are written both under dir and inside the jar.
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + in.resolve("lib.jar").toUri()), Map.of("create", "true"))) {
            for (Path root : List.of(in.resolve("dir"), jar.getPath("/"))) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    // Package paths need their parent directories before a file can be written.
                    Files.createDirectories(root.resolve(e.getKey()).getParent());
                    Files.write(root.resolve(e.getKey()), e.getValue());
                }
            }
        }
        // Each proxy answers only the methods listed, and every other call returns null.
        transformer.transform(fake(TransformInvocation.class, Map.of(
                "getContext", fake(Context.class, Map.of("getVariantName", variant)),
                "getInputs", List.of(fake(TransformInput.class, Map.of(
                        "getDirectoryInputs", List.of(fake(DirectoryInput.class, Map.of("getName", "dir", "getFile", in.resolve("dir").toFile()))),
                        "getJarInputs", List.of(fake(JarInput.class, Map.of("getName", "lib.jar", "getFile", in.resolve("lib.jar").toFile())))))),
                "getOutputProvider", fake(TransformOutputProvider.class, Map.of("getContentLocation",
                        (Function<Object[], Object>) args -> out.resolve((String) args[0]).toFile())))));
        try (FileSystem jar = FileSystems.newFileSystem(out.resolve("lib.jar"), (ClassLoader) null)) {
            for (Path root : List.of(out.resolve("dir"), jar.getPath("/"))) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    // An entry counts as changed when its bytes differ. Example: for debug, OWN
                    // expects true; for release, every entry expects false.
                    assertEquals(variant + " " + e.getKey(), instrumented && e.getKey().equals(OWN),
                            !Arrays.equals(e.getValue(), Files.readAllBytes(root.resolve(e.getKey()))));
                }
            }
        }
    }

    // Answers each call with the value named after the method; a Function value is applied to the arguments.
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // The proxy implements only the requested interface and is defined in that interface's
        // class loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        }));
    }
}
