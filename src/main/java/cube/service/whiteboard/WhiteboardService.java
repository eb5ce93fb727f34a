package cube.service.whiteboard;

import android.content.Context;
import android.view.View;

/**
 * 白板服务。
 */
public interface WhiteboardService {

    /**
     * Added listeners receive the callbacks declared in WhiteboardListener.
     */
    void addWhiteboardListener(WhiteboardListener listener);

    void removeWhiteboardListener(WhiteboardListener listener);

    /**
     * 擦除。
     */
    void erase();

    /**
     * 跳转到指定页面。
     *
     * @param page 页面序号。
     */
    void gotoPage(int page);

    /**
     * 下一页。
     */
    void nextPage();

    /**
     * 上一页。
     */
    void prevPage();

    /**
     * 重做。
     */
    void redo();

    /**
     * 向服务器提交绘图记录。
     */
    void saveToServer();

    /**
     * 选择椭圆工具。
     */
    void selectEllipse();

    /**
     * 选择画笔工具。
     */
    void selectPencil();

    /**
     * 选择方框工具。
     */
    void selectRect();

    /**
     * 选择文本工具。
     */
    void selectText();

    /**
     * 设置线条颜色。
     *
     * @param rgba 颜色值。
     */
    void setLineColor(String rgba);

    /**
     * 设置线条宽度。
     */
    void setLineWeight(int weight);

    /**
     * 取消选择。
     *
     * 关闭当前使用的画笔。
     */
    void unSelect();

    /**
     * 撤销上一步操作。
     */
    void undo();

    /**
     * 缩放显示。
     */
    void zoom(float ratio);

    /**
     * 获取当前缩放比例因子。
     */
    Float getZoomRatio();

    /**
     * 设置离线状态。
     */
    void setOffline(boolean offline);

    /**
     * Takes the same group, shared flag and timestamp as querySharedRecords, which is the query
     * for history details while sharing.
     */
    void queryRecords(String group, boolean shared, long timestamp);

    /**
     * 查询共享状态下的历史详情。
     */
    void querySharedRecords(String group, boolean shared, long timestamp);

    /**
     * 共享文件。
     */
    void shareFile(String filename);

    /**
     * 共享给指定用户。
     *
     * @param user 用户标识。
     */
    void shareWith(String user);

    /**
     * 撤销共享。
     */
    void revokeSharing();

    /**
     * 是否正在共享。
     */
    boolean isSharing();

    /**
     * 获取视图对象，以便集成到指定的界面。
     */
    View getView();

    /**
     * 创建一个视图。
     */
    @Deprecated
    View createView(Context context);

    /**
     * 创建一个视图。
     *
     * @param defaultFilename 使用设置的文件作为默认页面显示
     */
    View createView(Context context, String defaultFilename);

    /**
     * 释放视图资源。
     */
    void destoryView();

    /**
     * 清除当前会话相关缓存数据。
     */
    void cleanup();
}
