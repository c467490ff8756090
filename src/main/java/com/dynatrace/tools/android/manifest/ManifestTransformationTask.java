/*
 * Gradle task that reads a merged Android manifest and writes a copy in which the INTERNET and
 * ACCESS_NETWORK_STATE permissions are declared. The task action resolves both file properties and
 * hands the files to instrument. instrument parses the manifest with a namespace-aware DOM parser
 * and scans the root's direct children once. That scan strikes off permissions already declared
 * and remembers the first application element. Missing permissions are inserted before that
 * element and the document is serialized to the output. Any failure is rethrown as a
 * GradleException, which fails the task.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a copy of the merged manifest with the permissions the agent needs to send its data.
 */
public abstract class ManifestTransformationTask extends DefaultTask {
    /**
     * Attribute lookups and new attributes use this URI, not a literal prefix, so a manifest that
     * binds the namespace to another prefix is still matched.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @InputFile
    public abstract RegularFileProperty getInputManifest();

    @OutputFile
    public abstract RegularFileProperty getInstrumentedManifest();

    @TaskAction
    public void transform() {
        // Both properties must be set before the action runs, because get() fails on a property
        // without a value.
        instrument(getInputManifest().get().getAsFile(), getInstrumentedManifest().get().getAsFile());
    }

    // Adds the missing uses-permission elements. Without a missing one, the input is copied
    // unchanged (nothing is written when input and output are the same file).
    static void instrument(File input, File output) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the parsed attributes carry no namespace URI, and
            // getAttributeNS below would find no name.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(input);
            Element manifest = doc.getDocumentElement();
            // The list is wrapped in an ArrayList because entries are removed as they are found,
            // and the fixed-size Arrays.asList view would reject remove.
            List<String> missing = new ArrayList<>(Arrays.asList(
                    "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"));
            Node application = null;
            // Only direct children of the root are checked, and getNodeName includes any prefix,
            // so the element names must be written unprefixed to match.
            for (Node node = manifest.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("uses-permission".equals(node.getNodeName())) {
                    // Duplicate declarations are harmless, and an unrelated permission or an
                    // absent attribute (an empty string) removes nothing.
                    missing.remove(((Element) node).getAttributeNS(ANDROID_NS, "name"));
                } else if ("application".equals(node.getNodeName()) && application == null) {
                    application = node;
                }
            }
            if (missing.isEmpty()) {
                if (!input.equals(output)) {
                    Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            }
            String prefix = manifest.lookupPrefix(ANDROID_NS);
            // the indentation before <application> is repeated after each new element
            Node space = application == null ? null : application.getPreviousSibling();
            for (String permission : missing) {
                Element element = doc.createElement("uses-permission");
                element.setAttributeNS(ANDROID_NS, (prefix == null ? "android" : prefix) + ":name", permission);
                // With a null reference, insertBefore appends at the end of the manifest. Example:
                // a manifest that declares only INTERNET leaves [ACCESS_NETWORK_STATE], so one
                // element goes before application.
                manifest.insertBefore(element, application);
                // Whitespace is copied only if the node before application is text. If it is a
                // comment or an element, the new elements get no indentation.
                if (space != null && space.getNodeType() == Node.TEXT_NODE) {
                    manifest.insertBefore(space.cloneNode(false), application);
                }
            }
            // Marking the document standalone keeps the JDK transformer from writing
            // standalone="no" into the XML declaration.
            doc.setXmlStandalone(true);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(output));
        } catch (Exception e) {
            // The message names the input path so the failing manifest can be found.
            throw new GradleException("Failed to instrument the manifest " + input, e);
        }
    }
}
