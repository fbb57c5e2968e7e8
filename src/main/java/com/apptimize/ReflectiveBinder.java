/*
 * Builder that collects methods keyed by action name for one target. bind wraps target,
 * controller, name and methods in a SharedStateLink and registers it with the controller under the
 * name. Call withName and registerMethod before bind.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ReflectiveBinder {

  private SharedState target;
  /**
   * Defaults to the target's fully qualified class name; bind registers the handler under this
   * key.
   */
  private String name;
  private Map<String, Method> methods;

  public ReflectiveBinder(SharedState target) {
    this.target = target;
    this.name = target.getClass().getName();
    this.methods = new HashMap<String, Method>();
  }

  public ReflectiveBinder withName(String name) {
    this.name = name;
    return this;
  }

  public ReflectiveBinder registerMethod(String action, Method method) {
    // setAccessible allows non-public methods to be invoked. Registering the same action twice
    // keeps only the last method.
    method.setAccessible(true);
    methods.put(action, method);
    return this;
  }

  public SharedStateLink bind(ApptimizeController controller) {
    SharedStateLink eventUploader = new SharedStateLink(target, controller, name, methods);
    controller.registerHandler(name, eventUploader);
    return eventUploader;
  }

}
