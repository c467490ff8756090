// Stand-in for the bytecode instrumentation engine: leaves classes unchanged.
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

public class SessionReplayFragmentTransformerFactory implements TransformerFactory {
}
