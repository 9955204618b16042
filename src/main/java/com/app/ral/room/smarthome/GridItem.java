/*
 * Plain holder for one struct field: an id, a title shown as the field name, content shown as its
 * value text, and a dataType. GridViewAdapter reads only title and content.
 */
package com.app.ral.room.smarthome;

/**
 * One field of a struct property shown in SmartHomeAdapter's grid.
 */
public class GridItem {
    /**
     * All four fields stay null until set.
     */
    private String id, title, content, dataType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
