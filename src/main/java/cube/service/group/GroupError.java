/*
 * Immutable pair of a numeric code and a text description for a group operation error, both fixed
 * in the constructor.
 */
package cube.service.group;

/**
 * 群组操作错误。
 */
public class GroupError {

    private final int code;

    private final String desc;

    public GroupError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
