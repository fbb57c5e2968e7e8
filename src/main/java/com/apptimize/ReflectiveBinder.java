package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ReflectiveBinder {

  private ExperimentState target;
  private String name;
  private Map<String, Method> methods;

  public ReflectiveBinder(ExperimentState target) {
    this.target = target;
    this.name = target.getClass().getName();
    this.methods = new HashMap<String, Method>();
  }

  public ReflectiveBinder withName(String name) {
    this.name = name;
    return this;
  }

  public ReflectiveBinder registerMethod(String action, Method method) {
    method.setAccessible(true);
    methods.put(action, method);
    return this;
  }

  public EventUploader2 bind(ApptimizeController controller) {
    EventUploader2 eventUploader = new EventUploader2(target, controller, name, methods);
    controller.registerHandler(name, eventUploader);
    return eventUploader;
  }

}
