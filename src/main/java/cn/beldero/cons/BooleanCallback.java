/*
 * A single-method callback that receives a boolean outcome; ActivityBooleanCallback implements it.
 */
package cn.beldero.cons;

public interface BooleanCallback {
    void onResult(boolean succeed);
}
