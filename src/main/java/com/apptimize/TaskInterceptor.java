/*
 * On deferred sync of an ExperimentConfig, runs the config through a parameter-merging pipeline
 * into a default builder and stores the built result as the new config state. Immediate sync only
 * runs the callback. Both paths run the callback, for every config type.
 */
package com.apptimize;

public class TaskInterceptor implements DispatchListener {
  ConfigState configState;

  public TaskInterceptor(ConfigState configState) {
    this.configState = configState;
  }

  public static int pendingCount = 0;

  @Override public void syncLater(final VersionedConfig task, Describable callback) {
    if (task instanceof ExperimentConfig) {
      ConfigBuilder builder = ConfigBuilder.createDefault();

      Pipeline pipeline = new Pipeline(new ParameterMerger(this, builder));
      ((ExperimentConfig) task).accept(pipeline);

      // State is replaced only after the pipeline has visited the whole config.
      configState.setState(builder.build());
    }
    callback.run();
  }

  @Override public void syncNow(VersionedConfig task, Describable callback) {
    callback.run();
  }
}
