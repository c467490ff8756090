package com.dynatrace.tools.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.android.repository.Revision;
import com.android.sdklib.BuildToolInfo;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does the host's part of a Gradle build: configures the build in a folder as Gradle's configuration
 * phase would, and runs the actions of named tasks.
 * Usage: {@code [-Pname=value]... DIR [TASKPATH]...}
 */
public final class ExampleBuild {

    private static boolean classPathPrepared;

    private ExampleBuild() {
    }

    public static void main(String[] args) {
        Map<String, String> properties = new HashMap<>();
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-P")) {
                String[] pair = arg.substring(2).split("=", 2);
                properties.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                rest.add(arg);
            }
        }
        try {
            Project root = configure(new File(rest.get(0)), properties);
            for (String path : rest.subList(1, rest.size())) {
                Task task = root.getTasks().getByPath(path);
                task.getActions().forEach(action -> action.execute(task));
            }
            // Gradle's worker threads would keep the JVM running
            System.exit(0);
        } catch (Exception e) {
            System.err.print(messages(e));
            System.exit(1);
        }
    }

    /**
     * Gradle's message of a failure: one line for the failure and each of its causes.
     */
    static String messages(Throwable failure) {
        StringBuilder messages = new StringBuilder();
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage()).append('\n');
        }
        return messages.toString();
    }

    /**
     * Returns the root project of the build in dir after the configuration phase.
     */
    public static Project configure(File dir, Map<String, String> properties) throws IOException {
        prepareClassPath();
        Project root = ProjectBuilder.builder().withProjectDir(dir.getAbsoluteFile())
                .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile()).build();
        properties.forEach(root.getExtensions().getExtraProperties()::set);
        File[] folders = dir.getAbsoluteFile().listFiles(folder -> new File(folder, "build.gradle").isFile());
        Arrays.sort(folders);
        List<Project> projects = new ArrayList<>(List.of(root));
        for (File folder : folders) {
            projects.add(ProjectBuilder.builder().withName(folder.getName()).withProjectDir(folder)
                    .withParent(root).build());
        }
        for (Project project : projects) {
            // evaluating a project applies its build.gradle
            ((ProjectInternal) project).evaluate();
        }
        ((GradleInternal) root.getGradle()).getBuildListenerBroadcaster().projectsEvaluated(root.getGradle());
        return root;
    }

    /**
     * Gradle finds its modules as jars on java.class.path by file name, but its runtime comes as one jar:
     * each module and each jar that a module names is linked to that one jar.
     */
    private static synchronized void prepareClassPath() throws IOException {
        if (classPathPrepared) {
            return;
        }
        classPathPrepared = true;
        Path gradleJar = Path.of(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        Path links = Files.createTempDirectory("gradle-modules");
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        try (JarFile jar = new JarFile(gradleJar.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName();
                if (!name.endsWith("-classpath.properties")) {
                    continue;
                }
                Properties moduleProperties = new Properties();
                moduleProperties.load(jar.getInputStream(entry));
                List<String> jarNames = new ArrayList<>(List.of(name.replace("-classpath.properties", "-7.6.jar")));
                jarNames.addAll(Arrays.asList(moduleProperties.getProperty("runtime", "").split(",")));
                for (String jarName : jarNames) {
                    Path link = links.resolve(jarName.trim());
                    if (!jarName.isBlank() && Files.notExists(link)) {
                        Files.createSymbolicLink(link, gradleJar);
                        classPath.append(File.pathSeparator).append(link);
                    }
                }
            }
        }
        System.setProperty("java.class.path", classPath.toString());
        System.setProperty("android.home", androidSdk().toString());
    }

    /**
     * The stand-in Android SDK of the test resources holds package descriptions only; the files that
     * the Android Gradle plugin looks for are created empty.
     */
    private static Path androidSdk() throws IOException {
        Path sdk = Path.of(ExampleBuild.class.getResource("/android-sdk").getPath());
        Path buildTools = sdk.resolve("build-tools/30.0.3");
        BuildToolInfo tools = BuildToolInfo.fromStandardDirectoryLayout(Revision.parseRevision("30.0.3"), buildTools);
        List<Path> files = new ArrayList<>();
        for (String file : List.of("platforms/android-33/android.jar", "platforms/android-33/build.prop",
                "platforms/android-33/framework.aidl", "platforms/android-33/core-for-system-modules.jar",
                "platform-tools/package.xml", "tools/package.xml", "emulator/package.xml")) {
            files.add(sdk.resolve(file));
        }
        for (BuildToolInfo.PathId id : BuildToolInfo.PathId.values()) {
            if (id.isPresentIn(tools.getRevision())) {
                files.add(Path.of(tools.getPath(id)));
            }
        }
        for (Path file : files) {
            Files.createDirectories(file.getParent());
            if (Files.notExists(file)) {
                Files.createFile(file);
            }
        }
        return sdk;
    }
}
