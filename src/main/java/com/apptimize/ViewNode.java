/*
 * Lifecycle callbacks for a mirrored node (create, start, resume, pause, stop, detach), plus
 * attaching a child node with an Integer and binding a method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewNode extends MirroredNode {
    void onStart() ;

    void onStop() ;

    void attachChild(MirroredNode listenerBase, Integer num);

    void onCreate() ;

    <S, T, V> void bindMethod(BindingFactory<S, T, V> bindingFactory, Method method);

    void onResume() ;

    void onPause() ;

    void onDetach() ;
}
