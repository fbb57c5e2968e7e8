package com.apptimize;

/**
 * Passes event payloads on to the sink while the enabled flag is set.
 */
class FilteredEventForwarder extends ParameterVisitor {

    private final ConfigBuilder sink;
    private BooleanSetting enabledFlag;

    public FilteredEventForwarder(ConfigBuilder sink) {
        this.sink = sink;
    }

    @Override
    public boolean visit(SdkParametersNode msg) {
        if (enabledFlag.getValue().booleanValue()) {
            sink.mergeFrom(msg.getParameters());
        }
        return true;
    }

    static BooleanSetting setEnabledFlag(FilteredEventForwarder forwarder, BooleanSetting enabledFlag) {
        forwarder.enabledFlag = enabledFlag;
        return enabledFlag;
    }
}
