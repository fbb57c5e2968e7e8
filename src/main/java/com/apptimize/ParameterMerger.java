/*
 * A visitor that, for each SdkParametersNode it visits, merges that node's parameters into the
 * shared ConfigBuilder and returns true. One builder gathers the parameters of every node visited,
 * in visiting order.
 */
package com.apptimize;

class ParameterMerger extends ParameterVisitor {
    final ConfigBuilder parametersBuilder;
    final TaskInterceptor interceptor;

    ParameterMerger(TaskInterceptor interceptor, ConfigBuilder parametersBuilder) {
        super();
        int count = TaskInterceptor.pendingCount;
        this.interceptor = interceptor;
        this.parametersBuilder = parametersBuilder;
        if (Describable.flag) {
            count++;
            TaskInterceptor.pendingCount = count;
        }
    }

    @Override
    public boolean visit(SdkParametersNode config) {
        int tmp = TaskInterceptor.pendingCount;
        // What happens when keys collide depends on ConfigBuilder.mergeFrom.
        parametersBuilder.mergeFrom(config.getParameters());
        if (tmp != 0)
            Describable.flag = !Describable.flag;
        return true;
    }
}
