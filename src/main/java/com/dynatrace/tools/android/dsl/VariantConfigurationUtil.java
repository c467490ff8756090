/*
 * Helpers on variant configurations: picking the one that applies to a variant, and a deep copy
 * made by serializing the object and reading it back.
 */
package com.dynatrace.tools.android.dsl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.regex.Pattern;

public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    /**
     * Returns the first configuration, in the container's order, whose variantFilter matches the variant.
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension,
                                                                               String variantName) {
        // Each filter is compiled on every call. A configuration without a filter matches
        // everything, so no configuration after it in the order is ever chosen; an empty result
        // means no configuration applies.
        return extension.getConfigurations().stream()
                .filter(it -> it.getVariantFilter() == null
                        || Pattern.compile(it.getVariantFilter()).matcher(variantName).find())
                .findFirst();
    }

    /**
     * The result shares no objects with the argument, so changes to the copy leave the original
     * alone.
     */
    public static VariantConfiguration copy(VariantConfiguration configuration) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(configuration);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (VariantConfiguration) in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
