// Stand-in for the host framework (not the real host): a plug-in's web container, which this plug-in has none of.
package com.valsato.dart2.framework.plugins.interfaces;

public interface Microservice {
}
