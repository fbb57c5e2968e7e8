package com.apptimize;

class CallbackAdapter extends ParameterVisitor {
    final ConfigBuilder val$newSdkParametersBuilder;
    final TaskInterceptor this$0;

    CallbackAdapter(TaskInterceptor interceptor, ConfigBuilder parametersBuilder) {
        super();
        int count = TaskInterceptor.pendingCount;
        this$0 = interceptor;
        val$newSdkParametersBuilder = parametersBuilder;
        if (Describable.flag) {
            count++;
            TaskInterceptor.pendingCount = count;
        }
    }

    @Override
    public boolean visit(EventData config) {
        int tmp = TaskInterceptor.pendingCount;
        val$newSdkParametersBuilder.mergeFrom(config.getParameters());
        if (tmp != 0)
            Describable.flag = !Describable.flag;
        return true;
    }
}
