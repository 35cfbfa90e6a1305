/*
 * Stand-in for DCloud's uni-app SDK (served by no registry): the JavaScript callback a module
 * method is given.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
