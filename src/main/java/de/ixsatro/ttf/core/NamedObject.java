package de.ixsatro.ttf.core;

/**
 * The name and description that tasks and schedules share.
 */
public class NamedObject {
    private String mName;
    private String mDescription;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
