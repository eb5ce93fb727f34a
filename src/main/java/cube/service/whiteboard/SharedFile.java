/*
 * Holds data for a file shared on the whiteboard: alias name, original name, size and a list of
 * URLs. All values are set through plain accessors with no checks.
 */
package cube.service.whiteboard;

import java.util.List;

public class SharedFile {

    private String aliasName;

    private long fileSize;

    private String originName;

    private List<String> urls;

    public String getAliasName() {
        return aliasName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getOriginName() {
        return originName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public void setUrls(List<String> urls) {
        // Stores the caller's list itself, so later changes to that list show through here.
        this.urls = urls;
    }
}
