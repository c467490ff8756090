// Stand-in for the bytecode instrumentation engine: leaves classes unchanged.
package com.dynatrace.android.instrumentation.transform.factory;

public class OkHttpTransformerFactory implements TransformerFactory {
}
