// Stand-in for the bytecode instrumentation engine: leaves classes unchanged.
package com.dynatrace.android.instrumentation.transform.factory;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {
}
