/*
 * Holds the mutable paging state of a whiteboard slide document: file name, current page, page
 * count, owning member and group. The fields are package-private, so code in this package can
 * change them without going through the setters.
 */
package cube.service.whiteboard;

public class Slide {

    /**
     * 文件名称。
     */
    String name;

    /**
     * 当前页面。
     */
    int currentPage;

    /**
     * 总页数。
     */
    int numPage;

    /**
     * 所属成员。
     */
    String from;

    /**
     * 所属分组。
     */
    String group;

    /**
     * Stores the arguments as given, with no check that currentPage lies within numPage.
     */
    public Slide(String name, int currentPage, int numPage, String from, String group) {
        this.name = name;
        this.currentPage = currentPage;
        this.numPage = numPage;
        this.from = from;
        this.group = group;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getFrom() {
        return from;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public int getNumPage() {
        return numPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumPage(int numPage) {
        this.numPage = numPage;
    }
}
