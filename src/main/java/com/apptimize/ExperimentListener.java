package com.apptimize;

import java.lang.reflect.Method;

public interface ExperimentListener extends ListenerBase {
    void onStart() ;

    void onStop() ;

    void attachChild(ListenerBase listenerBase, Integer num);

    void onCreate() ;

    <S, T, V> void bindMethod(BindingFactory<S, T, V> bindingFactory, Method method);

    void onResume() ;

    void onPause() ;

    void onDetach() ;
}
