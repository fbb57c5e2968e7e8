package com.apptimize;

class CallbackAdapter extends ParameterVisitor {
    final ConfigBuilder parametersBuilder;
    final TaskInterceptor interceptor;

    CallbackAdapter(TaskInterceptor interceptor, ConfigBuilder parametersBuilder) {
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
    public boolean visit(EventData config) {
        int tmp = TaskInterceptor.pendingCount;
        parametersBuilder.mergeFrom(config.getParameters());
        if (tmp != 0)
            Describable.flag = !Describable.flag;
        return true;
    }
}
