/*
 * Callbacks for connectivity changes and for counted time ticks.
 */
package cube.core;

/**
 * 网络连接变化及时钟节拍监听器。
 */
public interface ConnectionChangeListener {

    void onConnectionChange(boolean connected);

    void onTimeTick(int tick);
}
