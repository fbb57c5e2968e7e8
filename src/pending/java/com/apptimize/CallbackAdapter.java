package com.apptimize;

class CallbackAdapter extends ParameterVisitor {
    final ParametersBuilder val$newSdkParametersBuilder;
    final TaskInterceptor this$0;

    CallbackAdapter(TaskInterceptor interceptor, ParametersBuilder parametersBuilder) {
        super();
        int count = TaskInterceptor.pendingCount;
        this$0 = interceptor;
        val$newSdkParametersBuilder = parametersBuilder;
        if (DebugFlags.flag) {
            count++;
            TaskInterceptor.pendingCount = count;
        }
    }

    @Override
    public boolean visit(EventData config) {
        int tmp = TaskInterceptor.pendingCount;
        val$newSdkParametersBuilder.mergeFrom(config.getParameters());
        if (tmp != 0)
            DebugFlags.flag = !DebugFlags.flag;
        return true;
    }
}
